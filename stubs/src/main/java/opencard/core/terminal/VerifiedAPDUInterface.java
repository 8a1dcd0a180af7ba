/* Stand-in for OpenCard Framework (OCF), which no package registry serves: see README. */
package opencard.core.terminal;

/** A terminal that asks for a password on its own keypad and puts it into the command. */
public interface VerifiedAPDUInterface {

	ResponseAPDU sendVerifiedCommandAPDU(SlotChannel channel, CommandAPDU command,
		CHVControl verifyControl) throws CardTerminalException;
}
