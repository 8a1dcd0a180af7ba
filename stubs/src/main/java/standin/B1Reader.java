/* Stand-in (see README): a SELRIRA B1 reader (or B1 Pro, a B1 with a PIN pad) with one slot. */
package standin;

import javax.comm.SerialPort;

/**
 * Speaks T=1 with the host at 9600 baud 8E1. Blocks for address 1 are for the reader itself: its
 * file 3F00/0020 holds the identification under tag 01, and it takes the CLA 20 commands. Blocks
 * for address 0 go to the card, but for the CLA 20 commands, which the reader answers itself: 10
 * and 11 power up or reset (P2 01 or 02: answer the ATR), 12 waits for a card, 13 reports status
 * data objects, 15 ejects. Its holder inserts and removes the card and presses cancel.
 */
public class B1Reader extends SerialDevice {

	private final String identification;

	private final boolean pinPad;

	private volatile SimulatedCard card;

	private volatile boolean active;

	private volatile boolean cancelPressed;

	private boolean identificationSelected;

	private final T1Responder link = new T1Responder(254) {
		protected byte[] process(int destination, byte[] command) {
			return B1Reader.this.process(destination, command);
		}
	};

	public B1Reader(String identification, boolean pinPad, SimulatedCard card) {
		super(9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_EVEN);
		this.identification = identification;
		this.pinPad = pinPad;
		this.card = card;
	}

	public void insert(SimulatedCard card) {
		this.card = card;
	}

	public void remove() {
		card = null;
		active = false;
	}

	public void pressCancel() {
		cancelPressed = true;
	}

	protected int unitLength(byte[] buf) {
		return buf.length < 3 ? 0 : (buf[2] & 0xFF) + 4;
	}

	protected byte[] answer(byte[] block) {
		return link.receive(block);
	}

	private byte[] process(int destination, byte[] command) {
		if (command.length < 4)
			return SimulatedCard.sw(0x6700);
		if (command[0] == 0x20)
			return readerCommand(command);
		if (destination == 1)
			return readerFile(command);
		SimulatedCard card = this.card;
		if (card == null)
			return SimulatedCard.sw(0x64A1);
		return card.command(command);
	}

	private byte[] readerFile(byte[] command) {
		if (command[1] == (byte) 0xA4 && command.length >= 7) {
			int fid = ((command[5] & 0xFF) << 8) | (command[6] & 0xFF);
			identificationSelected = fid == 0x0020;
			return SimulatedCard.sw(fid == 0x3F00 || fid == 0x0020 ? 0x9000 : 0x6A82);
		}
		if (command[1] == (byte) 0xB0) {
			if (!identificationSelected)
				return SimulatedCard.sw(0x6986);
			byte[] id = identification.getBytes();
			byte[] content = SimulatedCard.join(new byte[] { 0x02, 0x03, '1', '.', '0', 0x01, (byte) id.length }, id);
			return SimulatedCard.join(content, SimulatedCard.sw(0x9000));
		}
		return SimulatedCard.sw(0x6D00);
	}

	private byte[] readerCommand(byte[] command) {
		SimulatedCard card = this.card;
		switch (command[1]) {
		case 0x10:
		case 0x11:
			if (command[1] == 0x11 && command[2] == 0) {
				active = false;
				return SimulatedCard.sw(0x9000);
			}
			if (card == null)
				return SimulatedCard.sw(0x64A1);
			return powerUp(card, command[3] != 0);
		case 0x12:
			if (card != null && active)
				return SimulatedCard.sw(0x6201);
			long end = System.currentTimeMillis() + 1000L * timeout(command);
			while ((card = this.card) == null && !cancelPressed && System.currentTimeMillis() < end) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					break;
				}
			}
			if (cancelPressed) {
				cancelPressed = false;
				return SimulatedCard.sw(0x6401);
			}
			if (card == null)
				return SimulatedCard.sw(0x6200);
			return powerUp(card, true);
		case 0x13:
			byte[] object;
			if (command[3] == (byte) 0x80)
				object = new byte[] { (byte) 0x80, 0x01, (byte) (card == null ? 0 : active ? 0x05 : 0x01) };
			else if (command[3] == 0x46)
				object = SimulatedCard.join(new byte[] { 0x46, (byte) identification.length() }, identification.getBytes());
			else if (command[3] == (byte) 0x81)
				object = pinPad ? new byte[] { (byte) 0x81, 0x02, 0x01, 0x40 } : new byte[] { (byte) 0x81, 0x01, 0x01 };
			else
				return SimulatedCard.sw(0x6A88);
			return SimulatedCard.join(object, SimulatedCard.sw(0x9000));
		case 0x15:
			if (card == null)
				return SimulatedCard.sw(0x64A1);
			active = false;
			card.reset();
			return SimulatedCard.sw(0x9000);
		default:
			return SimulatedCard.sw(0x6D00);
		}
	}

	/** The seconds in the data object 80 of a request, 0 without one. */
	private static int timeout(byte[] command) {
		byte[] data = SimulatedCard.commandData(command);
		return data.length >= 3 && data[0] == (byte) 0x80 ? data[2] & 0xFF : 0;
	}

	private byte[] powerUp(SimulatedCard card, boolean withAtr) {
		if (card.isMute())
			return SimulatedCard.sw(0x6400);
		card.reset();
		active = true;
		return withAtr ? SimulatedCard.join(card.getATR(), SimulatedCard.sw(0x9001)) : SimulatedCard.sw(0x9000);
	}
}
