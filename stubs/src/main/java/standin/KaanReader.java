/* Stand-in (see README): a SELRIRA Kaan reader with one slot, a display and a PIN pad. */
package standin;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import javax.comm.SerialPort;

/**
 * Speaks frames at 9600 baud 8N2: command, length, data, and the XOR of all bytes before it. A
 * frame with a wrong checksum is not answered; every other one gets a frame of the same command
 * with the answer's data and a status byte last (0 done, 1 failed, 2 no card). Commands: 1 reset
 * CT, 2 reset ICC (ATR), 3 deactivate, 4 timeout, 5 protocol, 6 and 7 read and write the card's
 * memory, 8 transparent (the card's TPDU or T=1 block), 9 firmware version, 10 display, 11 status
 * (0x40: a card is in), 15 verify and 20 change a PIN. With 01 first, 15 and 20 carry the position
 * (from 1) of the PIN in the TPDU or block that follows (20 then the old PIN's length), and the
 * reader puts the PINs typed on its pad there; else they carry CLA, INS (20: INS, P1) and the
 * PIN data of a command that the reader builds.
 */
public class KaanReader extends SerialDevice {

	private static final byte DONE = 0;
	private static final byte FAILED = 1;
	private static final byte NO_CARD = 2;

	private volatile SimulatedCard card;

	private final Deque<byte[]> typed = new ArrayDeque<byte[]>();

	private volatile String display = "";

	public KaanReader(SimulatedCard card) {
		super(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_2, SerialPort.PARITY_NONE);
		this.card = card;
	}

	public void insert(SimulatedCard card) {
		this.card = card;
	}

	public void remove() {
		card = null;
	}

	/** One PIN entry on the pad, ended with its OK key. */
	public synchronized void type(String keys) {
		typed.add(keys.getBytes());
	}

	public String getDisplay() {
		return display;
	}

	protected int unitLength(byte[] buf) {
		return buf.length < 2 ? 0 : (buf[1] & 0xFF) + 3;
	}

	protected synchronized byte[] answer(byte[] frame) {
		if (xor(frame, frame.length) != 0)
			return null;
		byte command = frame[0];
		byte[] data = Arrays.copyOfRange(frame, 2, frame.length - 1);
		SimulatedCard card = this.card;
		switch (command) {
		case 1:
		case 3:
			if (card != null)
				card.reset();
			return frame(command, new byte[0], DONE);
		case 4:
			return frame(command, new byte[0], DONE);
		case 9:
			return frame(command, "KAAN 1.0".getBytes(), DONE);
		case 10:
			display = new String(data);
			return frame(command, new byte[0], DONE);
		case 11:
			return frame(command, new byte[] { (byte) (card == null ? 0 : 0x40) }, DONE);
		}
		if (card == null)
			return frame(command, new byte[0], NO_CARD);
		int address = data.length >= 2 ? ((data[0] & 0xFF) << 8) | (data[1] & 0xFF) : 0;
		switch (command) {
		case 2:
			if (card.isMute())
				return frame(command, new byte[0], FAILED);
			card.reset();
			return frame(command, card.getATR(), DONE);
		case 5:
			return frame(command, new byte[0], data.length == 1 && data[0] == (card.isT1() ? 1 : 0) ? DONE : FAILED);
		case 6:
			byte[] read = data.length == 3 ? card.read(address, data[2] & 0xFF) : null;
			return read == null ? frame(command, new byte[0], FAILED) : frame(command, read, DONE);
		case 7:
			return frame(command, new byte[0], card.write(address, Arrays.copyOfRange(data, 2, data.length)) ? DONE : FAILED);
		case 8:
			return frame(command, card.transmit(data), DONE);
		case 15:
		case 20:
			byte[] answer;
			if (data[0] == 0x01) {
				int pins = command == 15 ? 1 : 2;
				byte[] unit = Arrays.copyOfRange(data, pins + 1, data.length);
				if (typed.size() < pins)
					return frame(command, SimulatedCard.sw(0x6400), FAILED);
				int at = (data[1] & 0xFF) - 1;
				byte[] old = typed.poll();
				System.arraycopy(old, 0, unit, at, old.length);
				if (pins == 2) {
					byte[] renewed = typed.poll();
					System.arraycopy(renewed, 0, unit, at + (data[2] & 0xFF), renewed.length);
				}
				if (card.isT1())
					unit[unit.length - 1] = xor(unit, unit.length - 1);
				answer = card.transmit(unit);
			} else {
				int given = command == 15 ? 2 : 3;
				byte[] apdu = new byte[data.length - given + 5];
				System.arraycopy(data, 0, apdu, 0, given);
				apdu[4] = (byte) (data.length - given);
				System.arraycopy(data, given, apdu, 5, data.length - given);
				answer = card.command(apdu);
				if (answer[0] != (byte) 0x90 || answer[1] != 0)
					return frame(command, answer, FAILED);
			}
			return frame(command, answer, DONE);
		default:
			return frame(command, new byte[0], FAILED);
		}
	}

	private static byte[] frame(byte command, byte[] data, byte status) {
		byte[] frame = new byte[data.length + 4];
		frame[0] = command;
		frame[1] = (byte) (data.length + 1);
		System.arraycopy(data, 0, frame, 2, data.length);
		frame[frame.length - 2] = status;
		frame[frame.length - 1] = xor(frame, frame.length - 1);
		return frame;
	}

	/** The XOR of the first length bytes: a frame's checksum, or the LRC of a T=1 block. */
	private static byte xor(byte[] bytes, int length) {
		byte xor = 0;
		for (int i = 0; i < length; i++)
			xor ^= bytes[i];
		return xor;
	}
}
