/*
 * Drives SelriraKaanCardTerminal with a KaanReader behind a port, opened through the B1 tests'
 * open helper with type SelriraKaan and reusing their ATRs and byte helpers. It covers the
 * firmware string, card polling, and APDUs for T=0 and T=1 cards, with chaining and repeated
 * blocks. It also covers the reader's own commands and PIN entry on the pad, including a check
 * that the traced PIN commands leave the PIN out of the trace. Terminals are closed after each
 * test.
 */
package de.selrira.opencard.terminal;

import static de.selrira.opencard.terminal.SelriraB1CardTerminalTest.T0_ATR;
import static de.selrira.opencard.terminal.SelriraB1CardTerminalTest.T1_ATR;
import static de.selrira.opencard.terminal.SelriraB1CardTerminalTest.fileBytes;
import static de.selrira.opencard.terminal.SelriraB1CardTerminalTest.hex;
import static de.selrira.opencard.terminal.SelriraB1CardTerminalTest.send;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import opencard.core.event.CTListener;
import opencard.core.event.CardTerminalEvent;
import opencard.core.event.EventGenerator;
import opencard.core.terminal.CHVControl;
import opencard.core.terminal.CardNotPresentException;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.terminal.SlotChannel;

import org.junit.After;
import org.junit.Test;

import standin.KaanReader;
import standin.SimulatedCard;

public class SelriraKaanCardTerminalTest {

	@After
	public void closeTerminals() throws Exception {
		CardTerminalRegistry.getRegistry().closeAll();
	}

	private static SelriraKaanCardTerminal open(KaanReader reader) throws CardTerminalException {
		return (SelriraKaanCardTerminal) SelriraB1CardTerminalTest.open("SelriraKaan", reader);
	}

	/**
	 * Builds the CHV control that the pad calls take from an encoding name and the number of
	 * characters that may be typed; the other two arguments are fixed at 0 and 30.
	 */
	private static CHVControl pinControl(String encoding, int maxInputChars) {
		return new CHVControl(encoding, 0, new CHVControl.IOControl(maxInputChars, 30));
	}

	@Test
	public void opensWithTheFirmwareVersionAndPollsTheCard() throws Exception {
		final List events = new ArrayList();
		KaanReader reader = new KaanReader(null);
		final SelriraKaanCardTerminal terminal = open(reader);
		assertTrue(terminal.toString(), terminal.toString().contains("firmware version: 0000: 4B 41 41 4E 20 31 2E 30"));
		EventGenerator.getGenerator().addCTListener(new CTListener() {
			public void cardInserted(CardTerminalEvent event) {
				if (event.getCardTerminal() == terminal)
					events.add("inserted");
			}

			public void cardRemoved(CardTerminalEvent event) {
				if (event.getCardTerminal() == terminal)
					events.add("removed");
			}
		});
		terminal.poll();
		// Unlike the B1 terminal, which returns null, this terminal throws CardNotPresentException
		// for the ID of an empty slot.
		try {
			terminal.getCardID(0);
			fail("CardID without a card");
		} catch (CardNotPresentException e) {
		}
		reader.insert(new SimulatedCard(T0_ATR));
		// Two polls after one insertion must still give a single inserted event.
		terminal.poll();
		terminal.poll();
		assertTrue(terminal.isCardPresent(0));
		reader.remove();
		terminal.poll();
		assertEquals(Arrays.asList("inserted", "removed"), events);
		// After close and open, the slot is reported empty because the card was removed.
		terminal.close();
		terminal.open();
		assertFalse(terminal.isCardPresent(0));
	}

	@Test
	public void turnsApdusIntoT0Tpdus() throws Exception {
		SelriraKaanCardTerminal terminal = open(new KaanReader(new SimulatedCard(T0_ATR)));
		assertArrayEquals(T0_ATR, terminal.getCardID(0).getATR());
		// A reset on the slot channel gives the same ATR again.
		assertArrayEquals(T0_ATR, terminal.reset(new SlotChannel(terminal, 0)).getATR());
		assertEquals(0x63C3, send(terminal, "00 20 00 00").sw());
		assertArrayEquals(fileBytes(0x10, 4), send(terminal, "00 B0 00 10 04").data());
		ResponseAPDU read = send(terminal, "00 B0 01 22 20");
		assertArrayEquals(fileBytes(0x122, 10), read.data());
		assertEquals(0x9000, read.sw());
		assertEquals(0x9000, send(terminal, "00 D6 00 00 02 AA BB").sw());
		ResponseAPDU select = send(terminal, "00 A4 00 00 02 00 01 00");
		assertArrayEquals(hex("62 08 83 02 00 01 80 02 01 2C"), select.data());
		assertEquals(0x9000, select.sw());
		// A SELECT with Le 04 still yields the whole 10-byte answer, just as with Le 00.
		select = send(terminal, "00 A4 00 00 02 00 01 04");
		assertArrayEquals(hex("62 08 83 02 00 01 80 02 01 2C"), select.data());
		assertEquals(0x9000, select.sw());
		// transparentTransmit returns the card's raw answer with the status word at its end: the
		// AA BB written above, then 02, which is fileBytes(0, 3)[2], then 90 00.
		assertArrayEquals(hex("AA BB 02 90 00"), terminal.transparentTransmit(hex("00 B0 00 00 03")));
	}

	@Test
	public void speaksTheFirstProtocolThatTheAtrOffers() throws Exception {
		// Going by the test's name, the terminal must use the first protocol this ATR offers; the
		// read shows that the exchange works with it.
		byte[] t0AndGlobalBytes = hex("3B 80 80 1F 07 18");
		SelriraKaanCardTerminal terminal = open(new KaanReader(new SimulatedCard(t0AndGlobalBytes)));
		assertArrayEquals(t0AndGlobalBytes, terminal.getCardID(0).getATR());
		assertArrayEquals(fileBytes(0x10, 4), send(terminal, "00 B0 00 10 04").data());
	}

	@Test
	public void chainsT1BlocksOverTheIfsc() throws Exception {
		SelriraKaanCardTerminal terminal = open(new KaanReader(new SimulatedCard(T1_ATR)));
		assertArrayEquals(T1_ATR, terminal.getCardID(0).getATR());
		// 45 bytes: INS D6, Lc 40, then 40 data bytes where byte i is ~i; the test's name says
		// this exceeds the card's IFSC, so the blocks must chain.
		byte[] update = new byte[45];
		update[1] = (byte) 0xD6;
		update[4] = 40;
		for (int i = 5; i < update.length; i++)
			update[i] = (byte) ~i;
		assertEquals(0x9000, terminal.sendAPDU(new SlotChannel(terminal, 0), new CommandAPDU(update)).sw());
		// Le 0x64 asks for 100 bytes: the 40 just written, then 60 untouched file bytes,
		// fileBytes(40, 60).
		ResponseAPDU read = send(terminal, "00 B0 00 00 64");
		assertEquals(0x9000, read.sw());
		assertArrayEquals(Arrays.copyOfRange(update, 5, 45), Arrays.copyOf(read.data(), 40));
		assertArrayEquals(fileBytes(40, 60), Arrays.copyOfRange(read.data(), 40, 100));
		// A reset between exchanges must leave T=1 working for the next SELECT.
		assertArrayEquals(T1_ATR, terminal.reset(new SlotChannel(terminal, 0)).getATR());
		ResponseAPDU select = send(terminal, "00 A4 00 00 02 3F 00 0A");
		assertArrayEquals(hex("62 08 83 02 3F 00 80 02 00 00"), select.data());
	}

	@Test
	public void asksAgainForABlockWithAWrongLrcAndGoesOnInSequence() throws Exception {
		final boolean[] spoilNext = { false };
		SelriraKaanCardTerminal terminal = open(new KaanReader(new SimulatedCard(T1_ATR)) {
			protected synchronized byte[] answer(byte[] frame) {
				byte[] answer = super.answer(frame);
				if (spoilNext[0] && answer != null) {
					spoilNext[0] = false;
					answer = answer.clone();
					answer[answer.length - 3] ^= 1; // the block's LRC, and the frame's checksum with it
					answer[answer.length - 1] ^= 1;
				}
				return answer;
			}
		});
		terminal.getCardID(0);
		// Armed after getCardID, so the spoiled answer is a T=1 block of the first read; that read
		// must still succeed, and the second read shows that the exchanges still work afterwards.
		spoilNext[0] = true;
		assertArrayEquals(fileBytes(0x10, 4), send(terminal, "00 B0 00 10 04").data());
		assertArrayEquals(fileBytes(0x20, 4), send(terminal, "00 B0 00 20 04").data());
	}

	@Test
	public void runsTheReaderCommands() throws Exception {
		KaanReader reader = new KaanReader(new SimulatedCard(T0_ATR));
		SelriraKaanCardTerminal terminal = open(reader);
		// 0x40 while a card is in the reader, and 0 after it is removed further down.
		assertEquals(0x40, terminal.getStatus());
		assertArrayEquals(T0_ATR, terminal.resetICC());
		// writeData returns 0 on success; reading 4 bytes at 01 00 gives the 3 bytes written and a
		// fourth byte 03, and a write at 01 2B returns 1.
		assertEquals(0, terminal.writeData(hex("01 00"), hex("0A 0B 0C")));
		assertArrayEquals(hex("0A 0B 0C 03"), terminal.readData(hex("01 00"), (byte) 4));
		assertEquals(1, terminal.writeData(hex("01 2B"), hex("0A 0B")));
		assertEquals(0, terminal.print("Hello".getBytes()));
		assertEquals("Hello", reader.getDisplay());
		// pinVerify gives 0 for the right PIN 1234 and 1 for a wrong one; pinModify takes the old
		// and new PIN in one array, so 5678 is the PIN from then on.
		assertEquals(0, terminal.pinVerify((byte) 0x00, (byte) 0x20, "1234".getBytes()));
		assertEquals(1, terminal.pinVerify((byte) 0x00, (byte) 0x20, "4321".getBytes()));
		assertEquals(0, terminal.pinModify((byte) 0x00, (byte) 0x24, (byte) 0x00, "12345678".getBytes()));
		// Verifying and setting 5678 again with tracing on must put pinVerify in the trace but not
		// the hex of the PIN bytes.
		String trace = traceOfPinCommands(terminal, "5678");
		assertTrue(trace, trace.contains("pinVerify") && !trace.contains("35 36 37 38"));
		// The PIN typed on the pad has to fill the four FF bytes of this VERIFY, and 9000 shows
		// that the card accepted 5678.
		reader.type("5678");
		assertEquals(0x9000, terminal.sendVerifiedCommandAPDU(new SlotChannel(terminal, 0),
			new CommandAPDU(hex("00 20 00 00 04 FF FF FF FF")), pinControl("String encoding", 4)).sw());
		assertEquals(0, terminal.deactivateICC());
		assertEquals(0, terminal.resetCT());
		// With the card gone, the status is 0 and resetICC returns an empty ATR instead of
		// throwing; polls before and after the new T=1 card let getCardID report its ATR.
		reader.remove();
		assertEquals(0, terminal.getStatus());
		assertEquals(0, terminal.resetICC().length);
		terminal.poll();
		reader.insert(new SimulatedCard(T1_ATR));
		terminal.poll();
		assertArrayEquals(T1_ATR, terminal.getCardID(0).getATR());
	}

	/** The trace of verifying the PIN and of changing it to itself. */
	private static String traceOfPinCommands(SelriraKaanCardTerminal terminal, String pin) throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream trace = new ByteArrayOutputStream();
		// Tracing is switched on for de.selrira and System.err is captured; the finally block
		// undoes both, so the other tests run without tracing.
		System.setProperty("OpenCard.trace", "de.selrira");
		System.setErr(new PrintStream(trace, true));
		try {
			assertEquals(0, terminal.pinVerify((byte) 0x00, (byte) 0x20, pin.getBytes()));
			// The change takes the old and the new PIN together, here the same PIN twice.
			assertEquals(0, terminal.pinModify((byte) 0x00, (byte) 0x24, (byte) 0x00, (pin + pin).getBytes()));
		} finally {
			System.setErr(err);
			System.clearProperty("OpenCard.trace");
		}
		return trace.toString();
	}

	@Test
	public void putsThePinTypedOnThePadIntoTheCommand() throws Exception {
		KaanReader reader = new KaanReader(new SimulatedCard(T1_ATR));
		SelriraKaanCardTerminal terminal = open(reader);
		terminal.getCardID(0);
		SlotChannel channel = new SlotChannel(terminal, 0);
		// A VERIFY with eight FF bytes for the PIN typed on the pad, and a control that allows up
		// to 8 typed characters.
		CommandAPDU verify = new CommandAPDU(hex("00 20 00 00 08 FF FF FF FF FF FF FF FF"));
		reader.type("1234");
		assertEquals(0x9000, terminal.sendVerifiedCommandAPDU(channel, verify, pinControl("String encoding", 8)).sw());
		reader.type("9999");
		// With Packed BCD as the encoding, the wrong PIN 9999 gives 63C2.
		assertEquals(0x63C2, terminal.sendVerifiedCommandAPDU(channel, verify, pinControl("Packed BCD", 8)).sw());
		reader.type("1234");
		reader.type("5678");
		// Sixteen FF bytes, 8 each for the old and the new PIN, filled from the two entries typed
		// above, 1234 and then 5678.
		CommandAPDU change = new CommandAPDU(hex("00 24 00 00 10 FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF FF"));
		assertEquals(0x9000, terminal.sendVerifiedChangePINCommandAPDU(channel, change, pinControl("String encoding", 8), (byte) 8).sw());
		assertEquals(0, terminal.pinVerify((byte) 0x00, (byte) 0x20, "5678".getBytes()));
		// After the PIN entries, the display holds only a line break.
		assertEquals("\n", reader.getDisplay());
		try {
			// Binary is not an encoding the terminal accepts.
			terminal.sendVerifiedCommandAPDU(channel, verify, pinControl("Binary", 8));
			fail("unknown encoding accepted");
		} catch (CardTerminalException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("verification type not supported"));
		}
		try {
			// For a PIN change, 16 typed characters are more than the terminal allows.
			terminal.sendVerifiedChangePINCommandAPDU(channel, change, pinControl("String encoding", 16), (byte) 8);
			fail("16 input characters accepted");
		} catch (CardTerminalException e) {
			assertEquals("maxInputChars is greater than allowed: 16", e.getMessage());
		}
	}
}
