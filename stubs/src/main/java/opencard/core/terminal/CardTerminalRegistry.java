/* Stand-in for OpenCard Framework (OCF), which no package registry serves: see README. */
package opencard.core.terminal;

import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import opencard.core.util.Tracer;

/** The one registry of open card terminals and of the terminals to poll. */
public class CardTerminalRegistry {

	private static final Tracer tracer = new Tracer(CardTerminalRegistry.class);

	private static final CardTerminalRegistry registry = new CardTerminalRegistry();

	private final Vector terminals = new Vector();

	private final List pollables = new CopyOnWriteArrayList();

	public static CardTerminalRegistry getRegistry() {
		return registry;
	}

	/** Opens the terminal and registers it; a terminal that fails to open is not registered. */
	public void add(CardTerminal terminal) throws CardTerminalException {
		terminal.open();
		terminals.addElement(terminal);
	}

	/** Closes every terminal and forgets it. */
	public void closeAll() throws CardTerminalException {
		while (!terminals.isEmpty()) {
			((CardTerminal) terminals.remove(0)).close();
		}
	}

	public Enumeration getCardTerminals() {
		return terminals.elements();
	}

	public void addPollable(Pollable p) {
		pollables.add(p);
	}

	public void removePollable(Pollable p) {
		pollables.remove(p);
	}

	/** Polls each registered Pollable once; a failure is traced and the others still polled. */
	public void pollAll() {
		for (Object p : pollables) {
			try {
				((Pollable) p).poll();
			} catch (CardTerminalException e) {
				tracer.critical("pollAll", e.toString());
			}
		}
	}
}
