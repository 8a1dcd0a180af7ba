/* Stand-in for OpenCard Framework (OCF), which no package registry serves: see README. */
package opencard.core.terminal;

import opencard.core.util.HexString;

/** A card's answer: data followed by the status word SW1 SW2. */
public class ResponseAPDU {

	private final byte[] bytes;

	public ResponseAPDU(byte[] bytes) {
		this.bytes = bytes;
	}

	/** The status word, SW1 * 256 + SW2. */
	public int sw() {
		return ((bytes[bytes.length - 2] & 0xFF) << 8) | (bytes[bytes.length - 1] & 0xFF);
	}

	/** The data before the status word. */
	public byte[] data() {
		byte[] data = new byte[bytes.length - 2];
		System.arraycopy(bytes, 0, data, 0, data.length);
		return data;
	}

	public String toString() {
		return "ResponseAPDU " + HexString.hexify(bytes);
	}
}
