/* Stand-in for OpenCard Framework (OCF), which no package registry serves: see README. */
package opencard.opt.util;

/** A tag-length-value object with a one-byte value. */
public class TLV {

	private final Tag tag;
	private final byte value;

	public TLV(Tag tag, byte value) {
		this.tag = tag;
		this.value = value;
	}

	/** The tag's bytes, the length 1, then the value. */
	public byte[] toBinary() {
		byte[] tagBytes = tag.getBytes();
		byte[] binary = new byte[tagBytes.length + 2];
		System.arraycopy(tagBytes, 0, binary, 0, tagBytes.length);
		binary[tagBytes.length] = 1;
		binary[tagBytes.length + 1] = value;
		return binary;
	}
}
