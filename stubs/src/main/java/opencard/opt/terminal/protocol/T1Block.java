/* Stand-in for OpenCard Framework (OCF), which no package registry serves: see README. */
package opencard.opt.terminal.protocol;

/**
 * A T=1 block: NAD (destination address in bits 4-6, source in bits 0-2), PCB, LEN, INF and an
 * LRC, the XOR of all bytes before it.
 */
public class T1Block {

	private final byte[] block;

	/** Parses a received block; edc 1 is the LRC, the only code used here. */
	public T1Block(byte[] block, int edc) throws T1BlockLengthException, T1BlockEDCErrorException {
		if (block.length < 4 || block.length != (block[2] & 0xFF) + 4)
			throw new T1BlockLengthException("block length " + block.length + " does not fit its LEN");
		this.block = block;
		if (!checkEDC())
			throw new T1BlockEDCErrorException("LRC of received block is wrong");
	}

	/** Builds a block; the factory's way in. */
	T1Block(int nad, int pcb, byte[] inf) {
		block = new byte[inf.length + 4];
		block[0] = (byte) nad;
		block[1] = (byte) pcb;
		block[2] = (byte) inf.length;
		System.arraycopy(inf, 0, block, 3, inf.length);
		block[block.length - 1] = lrc();
	}

	private byte lrc() {
		byte lrc = 0;
		for (int i = 0; i < block.length - 1; i++)
			lrc ^= block[i];
		return lrc;
	}

	public boolean checkEDC() {
		return lrc() == block[block.length - 1];
	}

	public byte[] getBlock() {
		return block;
	}

	public byte getPCB() {
		return block[1];
	}

	/** 0x00 for an I-block, 0x80 for an R-block, 0xC0 for an S-block. */
	public int getBlockType() {
		return (block[1] & 0x80) == 0 ? 0x00 : block[1] & 0xC0;
	}

	/** The PCB's low six bits: for an S-block 0x20 marks a response, the rest its kind. */
	public int getControlBits() {
		return block[1] & 0x3F;
	}

	/** The sequence number that an R-block asks for. */
	public int getRequestedSequenceNumber() {
		return (block[1] >> 4) & 1;
	}

	public int getLEN() {
		return block[2] & 0xFF;
	}

	public byte[] getDATA() {
		byte[] inf = new byte[getLEN()];
		System.arraycopy(block, 3, inf, 0, inf.length);
		return inf;
	}

	public int getSourceAddress() {
		return block[0] & 0x07;
	}

	public int getDestinationAddress() {
		return (block[0] >> 4) & 0x07;
	}
}
