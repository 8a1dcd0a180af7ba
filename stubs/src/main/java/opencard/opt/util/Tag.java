/* Stand-in for OpenCard Framework (OCF), which no package registry serves: see README. */
package opencard.opt.util;

/** The tag of a TLV object, as its bytes. */
public class Tag {

	private final byte[] bytes;

	public Tag(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] getBytes() {
		return bytes;
	}
}
