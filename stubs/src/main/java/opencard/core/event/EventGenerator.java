/* Stand-in for OpenCard Framework (OCF), which no package registry serves: see README. */
package opencard.core.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import opencard.core.terminal.CardTerminal;

/** Hands the terminals' card events to every CTListener. */
public class EventGenerator {

	private static final EventGenerator generator = new EventGenerator();

	private final List listeners = new CopyOnWriteArrayList();

	public static EventGenerator getGenerator() {
		return generator;
	}

	/**
	 * This stub has no removeCTListener, which OCF's EventGenerator offers.
	 */
	public void addCTListener(CTListener listener) {
		listeners.add(listener);
	}

	public void cardInserted(CardTerminal terminal, int slot) {
		CardTerminalEvent event = new CardTerminalEvent(terminal, slot);
		for (Object l : listeners) {
			((CTListener) l).cardInserted(event);
		}
	}

	public void cardRemoved(CardTerminal terminal, int slot) {
		CardTerminalEvent event = new CardTerminalEvent(terminal, slot);
		for (Object l : listeners) {
			((CTListener) l).cardRemoved(event);
		}
	}
}
