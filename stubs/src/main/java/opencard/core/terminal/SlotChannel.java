/* Stand-in for OpenCard Framework (OCF), which no package registry serves: see README. */
package opencard.core.terminal;

/** The way to one slot of a card terminal. */
public class SlotChannel {

	private final int slot;

	/** The terminal is the one the channel is handed to. */
	public SlotChannel(CardTerminal terminal, int slot) {
		// The terminal is dropped here; OCF's SlotChannel returns it from getCardTerminal().
		this.slot = slot;
	}

	public int getSlotNumber() {
		return slot;
	}
}
