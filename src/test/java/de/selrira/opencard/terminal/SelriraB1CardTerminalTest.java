/*
 * Drives SelriraB1CardTerminal through the OCF factory and registry, with a B1Reader behind a
 * named port. It covers opening, status objects, card detection, APDU exchange for a T=0 and a T=1
 * card, repeated blocks and card requests. The static helpers open, send, hex and fileBytes and
 * the two ATRs are shared with the Kaan tests. Each test leaves its terminals in the registry, and
 * closeTerminals closes them all after each test.
 */
package de.selrira.opencard.terminal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.comm.CommPortIdentifier;

import opencard.core.event.CTListener;
import opencard.core.event.CardTerminalEvent;
import opencard.core.event.EventGenerator;
import opencard.core.terminal.CardNotPresentException;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.terminal.SlotChannel;
import opencard.core.terminal.TerminalTimeoutException;
import opencard.core.util.HexString;

import org.junit.After;
import org.junit.Test;

import standin.B1Reader;
import standin.SimulatedCard;
import standin.SimulatedPorts;

public class SelriraB1CardTerminalTest {

	static final byte[] T0_ATR = { 0x3B, 0x02, 0x14, 0x50 };
	static final byte[] T1_ATR = { 0x3B, (byte) 0x82, (byte) 0x81, 0x31, 0x20, 0x45, 0x53, 0x52, 0x56 };

	/**
	 * Counts the ports handed out, so each open takes a fresh name (TESTPORT0, TESTPORT1 and so
	 * on) and no two terminals in one run share a port name.
	 */
	private static int ports = 0;

	@After
	public void closeTerminals() throws Exception {
		CardTerminalRegistry.getRegistry().closeAll();
	}

	/** Opens a terminal of the type on a new port with the reader behind it, as OCF does. */
	static CardTerminal open(String type, Object reader) throws CardTerminalException {
		String port = "TESTPORT" + ports++;
		SimulatedPorts.connect(port, (standin.SerialDevice) reader);
		// The factory gets three parameters: terminal name, type and port name.
		new SelriraCardTerminalFactory().createCardTerminals(CardTerminalRegistry.getRegistry(),
			new String[] { "T" + port, type, port });
		// The loop keeps the last terminal the registry lists and takes it to be the one just
		// created.
		CardTerminal last = null;
		for (Enumeration e = CardTerminalRegistry.getRegistry().getCardTerminals(); e.hasMoreElements();)
			last = (CardTerminal) e.nextElement();
		return last;
	}

	/**
	 * A null ATR gives a reader with no card in it.
	 */
	private static SelriraB1CardTerminal open(byte[] atr) throws CardTerminalException {
		return (SelriraB1CardTerminal) open("SelriraB1",
			new B1Reader("SELRIRA B1", false, atr == null ? null : new SimulatedCard(atr)));
	}

	static ResponseAPDU send(CardTerminal terminal, String apdu) throws CardTerminalException {
		return terminal.sendAPDU(new SlotChannel(terminal, 0), new CommandAPDU(hex(apdu)));
	}

	/**
	 * Removes the spaces and reads two hex digits per byte, so "00 B0" becomes 0x00, 0xB0; integer
	 * division drops a last odd digit.
	 */
	static byte[] hex(String text) {
		text = text.replace(" ", "");
		byte[] bytes = new byte[text.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}

	/**
	 * Byte i is the low eight bits of offset + i, so fileBytes(0x122, 2) is 0x22, 0x23; the tests
	 * use it as the file content they expect from the card.
	 */
	static byte[] fileBytes(int offset, int length) {
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++)
			bytes[i] = (byte) (offset + i);
		return bytes;
	}

	@Test
	public void opensAReaderThatSaysSelriraAndClosesIt() throws Exception {
		CardTerminal pro = open("SelriraB1Pro", new B1Reader("SELRIRA B1 Pro", true, null));
		assertTrue(pro instanceof SelriraB1ProCardTerminal);
		assertTrue(pro.toString(), pro.toString().endsWith("Card Terminal version: SELRIRA B1 Pro"));
		// For status object 0x81 the Pro reader answers 81 02 01 40, while the plain B1 reader
		// answers 81 01 01.
		assertArrayEquals(hex("81 02 01 40"), ((SelriraB1CardTerminal) pro).getCTStatus((byte) 0x81));
		// Close and open must work again on the same port, and afterwards the reader still holds
		// no card.
		pro.close();
		pro.open();
		assertFalse(pro.isCardPresent(0));
	}

	@Test
	public void refusesAReaderThatIsNotSelrira() throws Exception {
		try {
			open("SelriraB1", new B1Reader("OTHER CT", false, null));
			fail("foreign reader accepted");
		} catch (CardTerminalException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("not a Selrira"));
		}
		// After the failed open the registry is empty, and its port, the last one counted, can be
		// opened again within 5 ms, so the failed open gave the port back.
		assertFalse(CardTerminalRegistry.getRegistry().getCardTerminals().hasMoreElements());
		CommPortIdentifier.getPortIdentifier("TESTPORT" + (ports - 1)).open("again", 5).close();
	}

	@Test
	public void keepsTheConfiguredTimeoutAfterAResyncWithoutAnswer() throws Exception {
		// This reader leaves the first block it gets without an answer and answers every later
		// one.
		B1Reader reader = new B1Reader("SELRIRA B1", false, null) {
			private boolean answered;

			protected byte[] answer(byte[] block) {
				if (answered)
					return super.answer(block);
				answered = true;
				return null;
			}
		};
		SelriraB1CardTerminal terminal = (SelriraB1CardTerminal) open("SelriraB1", reader);
		// The open had to get past the unanswered first block, and after it a request for a card
		// must still end in TerminalTimeoutException.
		try {
			terminal.requestICC(3, false);
			fail("no card within three seconds");
		} catch (TerminalTimeoutException e) {
		}
	}

	@Test(timeout = 20000)
	public void asksAgainForABlockWithAWrongLrcAndGoesOnInSequence() throws Exception {
		// An array so that the anonymous reader can see the flag the test sets.
		final boolean[] spoilNext = { false };
		SelriraB1CardTerminal terminal = (SelriraB1CardTerminal) open("SelriraB1", new B1Reader("SELRIRA B1", false, null) {
			protected byte[] answer(byte[] block) {
				byte[] answer = super.answer(block);
				// Once, flips the lowest bit of the last byte of the next answer (the LRC, going
				// by the test's name); the clone leaves the reader's own answer unchanged.
				if (spoilNext[0] && answer != null) {
					spoilNext[0] = false;
					answer = answer.clone();
					answer[answer.length - 1] ^= 1;
				}
				return answer;
			}
		});
		// Armed only after open, so the spoiled answer is the one to the 0x46 request; that answer
		// must still arrive whole, and the 0x81 request after it must get its own answer.
		spoilNext[0] = true;
		assertTrue(HexString.hexify(terminal.getCTStatus((byte) 0x46)).startsWith("46 0A 53 45 4C 52 49 52 41"));
		assertArrayEquals(hex("81 01 01"), terminal.getCTStatus((byte) 0x81));
	}

	@Test
	public void powersUpTheCardForItsAtrOnceAndCachesIt() throws Exception {
		SelriraB1CardTerminal terminal = open(T0_ATR);
		// Reading the ATR powers the card up (ICC status 80 01 05); after the eject the status is
		// 80 01 01, and it stays so when the ATR is read again, which comes from the cache.
		assertTrue(terminal.isCardPresent(0));
		assertArrayEquals(T0_ATR, terminal.getCardID(0).getATR());
		assertArrayEquals(hex("80 01 05"), terminal.getICCStatus());
		terminal.ejectICC();
		assertArrayEquals(T0_ATR, terminal.getCardID(0).getATR());
		assertArrayEquals(hex("80 01 01"), terminal.getICCStatus());

		// Without a card, getCardID returns null instead of throwing.
		assertNull(open((byte[]) null).getCardID(0));
	}

	@Test
	public void reportsInsertionAndRemovalOnPoll() throws Exception {
		final List events = new ArrayList();
		B1Reader reader = new B1Reader("SELRIRA B1", false, null);
		final SelriraB1CardTerminal terminal = (SelriraB1CardTerminal) open("SelriraB1", reader);
		EventGenerator.getGenerator().addCTListener(new CTListener() {
			public void cardInserted(CardTerminalEvent event) {
				// The event generator serves all terminals, so the listener records only events
				// from this one.
				if (event.getCardTerminal() == terminal)
					events.add("inserted " + event.getSlotID());
			}

			public void cardRemoved(CardTerminalEvent event) {
				if (event.getCardTerminal() == terminal)
					events.add("removed " + event.getSlotID());
			}
		});
		// The first poll sees no card and records nothing, and the two polls after the insertion
		// must give a single inserted event.
		terminal.poll();
		reader.insert(new SimulatedCard(T0_ATR));
		terminal.poll();
		terminal.poll();
		assertArrayEquals(T0_ATR, terminal.getCardID(0).getATR());
		reader.remove();
		terminal.poll();
		assertEquals(Arrays.asList("inserted 0", "removed 0"), events);
		assertNull(terminal.getCardID(0));
	}

	@Test
	public void turnsApdusIntoT0Tpdus() throws Exception {
		SelriraB1CardTerminal terminal = open(T0_ATR);
		// getCardID comes first so that the card is powered up before the APDUs.
		terminal.getCardID(0);
		// A command with neither data nor Le (VERIFY in ISO 7816-4) still returns its status word,
		// here 63C3.
		assertEquals(0x63C3, send(terminal, "00 20 00 00").sw());
		ResponseAPDU read = send(terminal, "00 B0 00 10 04");
		assertArrayEquals(fileBytes(0x10, 4), read.data());
		assertEquals(0x9000, read.sw());
		// Asks for 0x20 bytes at 0x122 but gets 10: 0x122 + 10 is 0x12C, where the read stops.
		read = send(terminal, "00 B0 01 22 20");
		assertArrayEquals(fileBytes(0x122, 10), read.data());
		assertEquals(0x9000, send(terminal, "00 D6 00 00 02 AA BB").sw());
		// A SELECT with data and Le 00 must bring back its answer data as well as 9000.
		ResponseAPDU select = send(terminal, "00 A4 00 00 02 00 01 00");
		assertArrayEquals(hex("62 08 83 02 00 01 80 02 01 2C"), select.data());
		assertEquals(0x9000, select.sw());
		// An unknown file gives its error status and no data.
		assertEquals(0x6A82, send(terminal, "00 A4 00 00 02 47 11 00").sw());
		assertChainsLongData(terminal);
	}

	@Test
	public void sendsApdusAsTheyAreToAT1Card() throws Exception {
		SelriraB1CardTerminal terminal = open(T1_ATR);
		assertArrayEquals(T1_ATR, terminal.getCardID(0).getATR());
		ResponseAPDU select = send(terminal, "00 A4 00 00 02 3F 00 0A");
		assertArrayEquals(hex("62 08 83 02 3F 00 80 02 00 00"), select.data());
		assertChainsLongData(terminal);
	}

	/** An UPDATE BINARY and a READ BINARY longer than the reader's IFS of 254 bytes. */
	private static void assertChainsLongData(CardTerminal terminal) throws CardTerminalException {
		// 260 bytes in all: CLA 00, INS D6, P1 P2 00 00, Lc 255, then 255 data bytes where byte i
		// is ~i.
		byte[] update = new byte[260];
		update[1] = (byte) 0xD6;
		update[4] = (byte) 255;
		for (int i = 5; i < update.length; i++)
			update[i] = (byte) ~i;
		assertEquals(0x9000, terminal.sendAPDU(new SlotChannel(terminal, 0), new CommandAPDU(update)).sw());
		// Le 00 asks for 256 bytes, and the first 255 must be the ones just written.
		ResponseAPDU read = send(terminal, "00 B0 00 00 00");
		assertEquals(0x9000, read.sw());
		assertEquals(256, read.data().length);
		assertArrayEquals(Arrays.copyOfRange(update, 5, 260), Arrays.copyOf(read.data(), 255));
	}

	@Test
	public void resetsAndRequestsTheCard() throws Exception {
		B1Reader reader = new B1Reader("SELRIRA B1", false, null);
		SelriraB1CardTerminal terminal = (SelriraB1CardTerminal) open("SelriraB1", reader);
		// resetCT works without a card, but resetICC and ejectICC must throw
		// CardNotPresentException.
		terminal.resetCT();
		try {
			terminal.resetICC();
			fail("reset without a card");
		} catch (CardNotPresentException e) {
		}
		try {
			terminal.ejectICC();
			fail("eject without a card");
		} catch (CardNotPresentException e) {
		}
		try {
			terminal.requestICC(1, false);
			fail("no card within a second");
		} catch (TerminalTimeoutException e) {
		}
		// A pending cancel press ends the next request with CancelKeyPressedException.
		reader.pressCancel();
		try {
			terminal.requestICC(5, false);
			fail("cancel not reported");
		} catch (CancelKeyPressedException e) {
		}
		// A card with an empty ATR makes the request fail with the message Reset not successful.
		reader.insert(new SimulatedCard(new byte[0]));
		try {
			terminal.requestICC(0, false);
			fail("mute card reset");
		} catch (CardTerminalException e) {
			assertEquals("Reset not successful", e.getMessage());
		}
		reader.insert(new SimulatedCard(T0_ATR));
		// With a card present, the request returns its ATR, and a second request while the card is
		// active is refused.
		assertArrayEquals(T0_ATR, terminal.requestICC(10, true));
		try {
			terminal.requestICC(10, false);
			fail("active card requested again");
		} catch (CardTerminalException e) {
			assertEquals("ICC already present and activated", e.getMessage());
		}
		// resetICC works both with and without its boolean argument, and the terminal still
		// answers status object 0x46 afterwards.
		terminal.resetICC();
		assertArrayEquals(T0_ATR, terminal.resetICC(false));
		assertTrue(HexString.hexify(terminal.getCTStatus((byte) 0x46)).startsWith("46 0A 53 45 4C 52 49 52 41"));
	}

	@Test
	public void refusesAnUnknownStatusObjectBeforeAnyIO() throws Exception {
		// The port named nowhere is never opened, so the error must come from checking the
		// argument; 0x46 and 0x81 are the status objects the other tests accept.
		SelriraB1CardTerminal unopened = new SelriraB1CardTerminal("B1", "SelriraB1", "nowhere");
		try {
			unopened.getCTStatus((byte) 0x47);
			fail("status object 47 accepted");
		} catch (CardTerminalException e) {
			assertEquals("Invalid statusDO argument.", e.getMessage());
		}
	}
}
