/* Stand-in for OpenCard Framework (OCF), which no package registry serves: see README. */
package opencard.core.terminal;

import opencard.core.util.HexString;

/** A command for the card, as its bytes. */
public class CommandAPDU {

	private final byte[] bytes;

	public CommandAPDU(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public String toString() {
		return "CommandAPDU " + HexString.hexify(bytes);
	}
}
