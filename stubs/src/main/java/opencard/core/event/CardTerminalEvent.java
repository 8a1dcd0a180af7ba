/* Stand-in for OpenCard Framework (OCF), which no package registry serves: see README. */
package opencard.core.event;

import java.util.EventObject;

import opencard.core.terminal.CardTerminal;

/** A card came or went in one slot of a terminal. */
public class CardTerminalEvent extends EventObject {

	private final int slot;

	public CardTerminalEvent(CardTerminal terminal, int slot) {
		super(terminal);
		this.slot = slot;
	}

	public CardTerminal getCardTerminal() {
		return (CardTerminal) getSource();
	}

	public int getSlotID() {
		return slot;
	}
}
