/* Stand-in (see README): the answering end of a T=1 link, for the B1 reader and the card. */
package standin;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import opencard.opt.terminal.protocol.T1Block;
import opencard.opt.terminal.protocol.T1BlockFactory;
import opencard.opt.terminal.protocol.T1Exception;

/**
 * Answers S(RESYNCH) and S(IFS) requests, gathers chained I-blocks (asking for each next one with
 * an R-block), hands the whole command on, and sends the answer in I-blocks of at most the other
 * side's IFS and its own limit, the next one on each R-block that asks for it. An R-block asking
 * again for the last block sent, or a block with a wrong LRC, gets the last block (or an R-block
 * with the error) again; an I-block whose N(S) is not the one expected gets an R-block asking for
 * that one.
 */
abstract class T1Responder {

	private final int maxInf;

	private int ifsd;

	private int sendSequence;

	private int expected;

	private ByteArrayOutputStream command = new ByteArrayOutputStream();

	private byte[] answer = new byte[0];

	private int answerSent;

	private T1Block last;

	/** maxInf: the most INF bytes this side puts into one block. */
	T1Responder(int maxInf) {
		this.maxInf = maxInf;
		reset();
	}

	/** Back to the state after a resynchronisation. */
	void reset() {
		ifsd = 32;
		sendSequence = 0;
		expected = 0;
		command.reset();
		answerSent = answer.length;
		last = null;
	}

	/** The answer to a whole command from the I-blocks sent to the given address. */
	protected abstract byte[] process(int destination, byte[] command);

	/** The block that answers the received one, or null for none. */
	byte[] receive(byte[] bytes) {
		T1Block block;
		try {
			block = new T1Block(bytes, 1);
		} catch (T1Exception e) {
			return (last = T1BlockFactory.createRBlock(0, 0, 1, expected, 1)).getBlock();
		}
		int from = block.getDestinationAddress();
		int to = block.getSourceAddress();
		int pcb = block.getPCB() & 0xFF;
		if (block.getBlockType() == 0xC0) {
			if (block.getControlBits() == 0x00) {
				reset();
				last = T1BlockFactory.createSBlock(from, to, 1, 0x20, null);
			} else if (block.getControlBits() == 0x01 && block.getLEN() == 1) {
				ifsd = block.getDATA()[0] & 0xFF;
				last = T1BlockFactory.createSBlock(from, to, 1, 0x21, block.getDATA());
			} else {
				// S(ABORT), S(WTX) and every other S-block get no answer here, though ISO 7816-3
				// pairs each S request with a response.
				return null;
			}
		} else if (block.getBlockType() == 0x80) {
			if (last == null)
				return null;
			if (answerSent < answer.length
				&& block.getRequestedSequenceNumber() != ((last.getPCB() >> 6) & 1))
				last = nextAnswerBlock(from, to);
		} else if (((pcb >> 6) & 1) != expected) {
			last = T1BlockFactory.createRBlock(from, to, 1, expected, 2);
		} else {
			command.write(block.getDATA(), 0, block.getLEN());
			expected = ((pcb >> 6) + 1) & 1;
			if ((pcb & 0x20) != 0) {
				last = T1BlockFactory.createRBlock(from, to, 1, expected, 0);
			} else {
				answer = process(block.getDestinationAddress(), command.toByteArray());
				answerSent = 0;
				command.reset();
				last = nextAnswerBlock(from, to);
			}
		}
		return last.getBlock();
	}

	private T1Block nextAnswerBlock(int from, int to) {
		int length = Math.min(answer.length - answerSent, Math.min(ifsd, maxInf));
		byte[] inf = Arrays.copyOfRange(answer, answerSent, answerSent + length);
		answerSent += length;
		T1Block block = T1BlockFactory.createIBlock(from, to, 1, sendSequence,
			answerSent < answer.length, inf);
		sendSequence ^= 1;
		return block;
	}
}
