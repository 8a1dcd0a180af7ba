/* Stand-in for OpenCard Framework (OCF), which no package registry serves: see README. */
package opencard.opt.terminal.protocol;

/**
 * What every T=1 implementation shares: the block waiting time and the send and receive sequence
 * counters. The subclasses exchange the blocks; the addresses go with each block.
 */
public class T1Protocol {

	private int blockWaitingTime;
	private int sendSequenceCounter = 0;
	private int recvSequenceCounter = 0;

	/** blockWaitingTime is in milliseconds. */
	public T1Protocol(int sourceAddress, int destinationAddress, int blockWaitingTime) {
		this.blockWaitingTime = blockWaitingTime;
	}

	public int getBlockWaitingTime() {
		return blockWaitingTime;
	}

	public void setBlockWaitingTime(int blockWaitingTime) {
		this.blockWaitingTime = blockWaitingTime;
	}

	protected int getSendSequenceCounter() {
		return sendSequenceCounter;
	}

	protected void incSendSequenceCounter() {
		sendSequenceCounter = (sendSequenceCounter + 1) % 2;
	}

	protected int getRecvSequenceCounter() {
		return recvSequenceCounter;
	}

	protected void incRecvSequenceCounter() {
		recvSequenceCounter = (recvSequenceCounter + 1) % 2;
	}

	/** True once buf holds length bytes of a whole block: prologue, LEN bytes of INF, LRC. */
	protected boolean isBlockComplete(byte[] buf, int length) {
		return length >= 3 && length >= (buf[2] & 0xFF) + 4;
	}

	/** Ends the session: the next one starts with both counters at 0. */
	public void close() {
		sendSequenceCounter = 0;
		recvSequenceCounter = 0;
	}
}
