/* Stand-in (see README): a device at the far end of a simulated serial line. */
package standin;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Takes the bytes the host sends, cuts them into the device's units (blocks, frames) and answers
 * each whole unit. It hears only a host whose line settings match its own.
 */
public abstract class SerialDevice {

	private final int[] line;

	private byte[] pending = new byte[0];

	/** The device's line: baud rate, data bits, stop bits and parity, as javax.comm counts them. */
	protected SerialDevice(int baudrate, int dataBits, int stopBits, int parity) {
		line = new int[] { baudrate, dataBits, stopBits, parity };
	}

	boolean runsAt(int[] settings) {
		return Arrays.equals(line, settings);
	}

	/** Returns the answers to every unit that the bytes complete. */
	synchronized byte[] receive(byte[] bytes) {
		byte[] buf = new byte[pending.length + bytes.length];
		System.arraycopy(pending, 0, buf, 0, pending.length);
		System.arraycopy(bytes, 0, buf, pending.length, bytes.length);
		ByteArrayOutputStream answers = new ByteArrayOutputStream();
		int length;
		while ((length = unitLength(buf)) > 0 && length <= buf.length) {
			byte[] answer = answer(Arrays.copyOf(buf, length));
			if (answer != null)
				answers.write(answer, 0, answer.length);
			buf = Arrays.copyOfRange(buf, length, buf.length);
		}
		pending = buf;
		return answers.toByteArray();
	}

	/** The length of the unit at the start of buf, or 0 while that is not known yet. */
	protected abstract int unitLength(byte[] buf);

	/** The answer to one unit, or null for none. */
	protected abstract byte[] answer(byte[] unit);
}
