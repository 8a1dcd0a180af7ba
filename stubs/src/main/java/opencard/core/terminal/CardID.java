/* Stand-in for OpenCard Framework (OCF), which no package registry serves: see README. */
package opencard.core.terminal;

import opencard.core.util.HexString;

/** Identifies a card by its terminal, slot and answer to reset. */
public class CardID {

	private final byte[] atr;

	/**
	 * The terminal and slot are dropped here; OCF's CardID keeps and returns them.
	 */
	public CardID(CardTerminal terminal, int slot, byte[] atr) {
		this.atr = atr;
	}

	public byte[] getATR() {
		return atr;
	}

	public String toString() {
		return "ATR " + HexString.hexify(atr);
	}
}
