/* Stand-in for OpenCard Framework (OCF), which no package registry serves: see README. */
package opencard.core.terminal;

import opencard.core.event.EventGenerator;

/**
 * A card terminal with its slots. Drivers implement the internal methods; applications call the
 * public ones.
 */
public abstract class CardTerminal {

	private final String name;
	private final String type;
	private final String address;
	private int slots = 0;

	protected CardTerminal(String name, String type, String address) throws CardTerminalException {
		this.name = name;
		this.type = type;
		this.address = address;
	}

	protected void addSlots(int count) {
		slots += count;
	}

	public int getSlots() {
		return slots;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getAddress() {
		return address;
	}

	public abstract void open() throws CardTerminalException;

	public abstract void close() throws CardTerminalException;

	public abstract boolean isCardPresent(int slot) throws CardTerminalException;

	public abstract CardID getCardID(int slot) throws CardTerminalException;

	protected abstract CardID internalReset(int slot, int ms) throws CardTerminalException;

	protected abstract ResponseAPDU internalSendAPDU(int slot, CommandAPDU command, int ms)
		throws CardTerminalException;

	/** Sends the APDU to the card in the channel's slot. */
	public ResponseAPDU sendAPDU(SlotChannel channel, CommandAPDU command)
		throws CardTerminalException {
		return internalSendAPDU(channel.getSlotNumber(), command, 0);
	}

	/** Resets the card in the channel's slot. */
	public CardID reset(SlotChannel channel) throws CardTerminalException {
		return internalReset(channel.getSlotNumber(), 0);
	}

	/** Tells the listeners that a card was inserted into the slot. */
	protected void cardInserted(int slot) {
		EventGenerator.getGenerator().cardInserted(this, slot);
	}

	/** Tells the listeners that the card was removed from the slot. */
	protected void cardRemoved(int slot) {
		EventGenerator.getGenerator().cardRemoved(this, slot);
	}

	public String toString() {
		return "CardTerminal " + name + " (type " + type + ", address " + address + ", "
			+ slots + " slot(s))";
	}
}
