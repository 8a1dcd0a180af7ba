/* Stand-in (see README): a processor smart card, with a data file and a PIN. */
package standin;

import java.util.Arrays;

/**
 * A card with the ATR its holder gives; it speaks T=1 if a TD byte of the ATR names T=1, else T=0,
 * and an empty ATR makes a card that never answers a reset. It holds the master file 3F00 with one
 * elementary file 0001 of 300 bytes (SELECT, READ BINARY, UPDATE BINARY; SELECT with Le gives the
 * FCI) and the PIN "1234" (VERIFY, CHANGE REFERENCE DATA with old and new PIN in the two halves of
 * the data, 63Cx with the tries left when wrong). Trailing FF bytes of a PIN are padding. As a T=1
 * card it sends at most 32 bytes a block, the IFSC its ATRs announce.
 */
public class SimulatedCard {

	private static final int EF = 0x0001;

	private final byte[] atr;

	private final boolean t1;

	private final byte[] file = new byte[300];

	private byte[] pin = "1234".getBytes();

	private int triesLeft = 3;

	/** T=0: the data that waits for GET RESPONSE. */
	private byte[] waiting;

	private final T1Responder link = new T1Responder(32) {
		protected byte[] process(int destination, byte[] apdu) {
			return SimulatedCard.this.process(apdu);
		}
	};

	public SimulatedCard(byte[] atr) {
		this.atr = atr;
		boolean t1 = false;
		int i = 1;
		int y = atr.length > 1 ? atr[1] & 0xF0 : 0;
		while ((y & 0x80) != 0 && i < atr.length) {
			i += Integer.bitCount(y & 0x70) + 1;
			if (i >= atr.length)
				break;
			t1 |= (atr[i] & 0x0F) == 1;
			y = atr[i] & 0xF0;
		}
		this.t1 = t1;
		for (int j = 0; j < file.length; j++)
			file[j] = (byte) j;
	}

	public byte[] getATR() {
		return atr;
	}

	boolean isT1() {
		return t1;
	}

	boolean isMute() {
		return atr.length == 0;
	}

	/** Power-up or power-down: what waited for the host is gone. */
	synchronized void reset() {
		waiting = null;
		link.reset();
	}

	/** The card's memory, as a reader reads it directly; null outside the file. */
	synchronized byte[] read(int offset, int length) {
		return offset + length > file.length ? null : Arrays.copyOfRange(file, offset, offset + length);
	}

	synchronized boolean write(int offset, byte[] data) {
		if (offset + data.length > file.length)
			return false;
		System.arraycopy(data, 0, file, offset, data.length);
		return true;
	}

	/** A TPDU for a T=0 card or a T=1 block for a T=1 card, as a reader hands it on. */
	byte[] transmit(byte[] unit) {
		return t1 ? link.receive(unit) : transmitTPDU(unit);
	}

	/** A command sent to the card over its own protocol: a TPDU for T=0, a whole APDU for T=1. */
	byte[] command(byte[] apdu) {
		return t1 ? process(apdu) : transmitTPDU(apdu);
	}

	/** T=0: a TPDU (CLA INS P1 P2 P3 [data]) and its answer. */
	private synchronized byte[] transmitTPDU(byte[] tpdu) {
		int p3 = tpdu.length > 4 ? tpdu[4] & 0xFF : 0;
		int le = p3 == 0 ? 256 : p3;
		if (tpdu[1] == (byte) 0xC0 && tpdu[0] == 0) {
			if (waiting == null)
				return sw(0x6985);
			if (le > waiting.length)
				return sw(0x6C00 | waiting.length);
			byte[] data = Arrays.copyOf(waiting, le);
			waiting = le < waiting.length ? Arrays.copyOfRange(waiting, le, waiting.length) : null;
			return join(data, sw(waiting == null ? 0x9000 : 0x6100 | (waiting.length & 0xFF)));
		}
		waiting = null;
		if (tpdu.length <= 5) {
			byte[] answer = respond(tpdu, new byte[0], le);
			int length = answer.length - 2;
			return length > 0 && length != le ? sw(0x6C00 | length) : answer;
		}
		byte[] answer = respond(tpdu, Arrays.copyOfRange(tpdu, 5, 5 + p3), 256);
		if (answer.length == 2)
			return answer;
		waiting = Arrays.copyOf(answer, answer.length - 2);
		return sw(0x6100 | (waiting.length & 0xFF));
	}

	/** T=1 (and a reader doing T=1 itself): a whole APDU and its answer. */
	private synchronized byte[] process(byte[] apdu) {
		int lc = apdu.length > 5 ? apdu[4] & 0xFF : 0;
		byte[] data = commandData(apdu);
		int ne = apdu.length == 5 || apdu.length > 5 + lc ? apdu[apdu.length - 1] & 0xFF : -1;
		return respond(apdu, data, ne == 0 ? 256 : Math.max(ne, 0));
	}

	/** The Lc data of a command APDU, empty without any. */
	static byte[] commandData(byte[] apdu) {
		return apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
	}

	private byte[] respond(byte[] header, byte[] data, int ne) {
		if (header[0] != 0)
			return sw(0x6E00);
		// P1's top bit is masked off. A READ or UPDATE BINARY that ISO 7816-4 would read as naming
		// a short file identifier is taken here as an offset into the one file.
		int offset = ((header[2] & 0x7F) << 8) | (header[3] & 0xFF);
		switch (header[1]) {
		case (byte) 0xA4:
			int fid = data.length == 2 ? ((data[0] & 0xFF) << 8) | (data[1] & 0xFF) : -1;
			if (fid != 0x3F00 && fid != EF)
				return sw(0x6A82);
			int size = fid == EF ? file.length : 0;
			byte[] fci = { 0x62, 0x08, (byte) 0x83, 0x02, data[0], data[1], (byte) 0x80, 0x02,
				(byte) (size >> 8), (byte) size };
			return join(Arrays.copyOf(fci, Math.min(ne, fci.length)), sw(0x9000));
		case (byte) 0xB0:
			if (offset > file.length)
				return sw(0x6B00);
			return join(read(offset, Math.min(ne, file.length - offset)), sw(0x9000));
		case (byte) 0xD6:
			return sw(write(offset, data) ? 0x9000 : 0x6B00);
		// P2, which under ISO 7816-4 names the PIN reference, is ignored here. VERIFY and CHANGE
		// REFERENCE DATA check the single PIN whatever reference is given.
		case 0x20:
			return data.length == 0 ? sw(0x63C0 | triesLeft) : sw(checkPin(data));
		case 0x24:
			byte[] old = Arrays.copyOf(data, data.length / 2);
			int status = data.length == 0 ? 0x6700 : checkPin(old);
			if (status == 0x9000)
				pin = unpadded(Arrays.copyOfRange(data, old.length, data.length));
			return sw(status);
		default:
			return sw(0x6D00);
		}
	}

	private int checkPin(byte[] given) {
		if (triesLeft == 0)
			return 0x6983;
		if (!Arrays.equals(unpadded(given), pin))
			return 0x63C0 | --triesLeft;
		triesLeft = 3;
		return 0x9000;
	}

	private static byte[] unpadded(byte[] pin) {
		int length = pin.length;
		while (length > 0 && pin[length - 1] == (byte) 0xFF)
			length--;
		return Arrays.copyOf(pin, length);
	}

	static byte[] sw(int sw) {
		return new byte[] { (byte) (sw >> 8), (byte) sw };
	}

	static byte[] join(byte[] a, byte[] b) {
		byte[] both = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, both, a.length, b.length);
		return both;
	}
}
