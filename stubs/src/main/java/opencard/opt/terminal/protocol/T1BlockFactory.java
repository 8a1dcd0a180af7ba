/* Stand-in for OpenCard Framework (OCF), which no package registry serves: see README. */
package opencard.opt.terminal.protocol;

/** Builds I-, R- and S-blocks from a source and destination address; edc 1 is the LRC. */
public class T1BlockFactory {

	/** An I-block with send sequence number seq, chained (more to come) if chaining. */
	public static T1Block createIBlock(int source, int destination, int edc, int seq,
		boolean chaining, byte[] data) {
		return new T1Block(nad(source, destination), ((seq & 1) << 6) | (chaining ? 0x20 : 0), data);
	}

	/** An R-block asking for sequence number seq, with the error code (0 none, 1 EDC, 2 other). */
	public static T1Block createRBlock(int source, int destination, int edc, int seq, int error) {
		return new T1Block(nad(source, destination), 0x80 | ((seq & 1) << 4) | (error & 0x0F),
			new byte[0]);
	}

	/** An S-block; control is the PCB's low six bits (0 resync, 1 IFS, 3 WTX; +0x20 response). */
	public static T1Block createSBlock(int source, int destination, int edc, int control,
		byte[] data) {
		return new T1Block(nad(source, destination), 0xC0 | (control & 0x3F),
			data == null ? new byte[0] : data);
	}

	private static int nad(int source, int destination) {
		return ((destination & 0x07) << 4) | (source & 0x07);
	}
}
