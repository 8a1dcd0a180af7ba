/*
 * Checks KaanFrame's byte layout: command, length, data, then an XOR checksum over those bytes. It
 * tests both building a frame and reading an answer's payload and status, and checks that a frame
 * cut short or with a wrong checksum raises FrameChecksumException.
 */
package de.selrira.opencard.terminal.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KaanFrameTest {

	@Test
	public void buildsCommandLengthDataAndChecksum() {
		KaanFrame frame = new KaanFrame((byte) 0x04, new byte[] { 0x01, 0x1C });
		// Checksum: 0x04 ^ 0x02 ^ 0x01 ^ 0x1C = 0x1B.
		assertArrayEquals(new byte[] { 0x04, 0x02, 0x01, 0x1C, 0x04 ^ 0x02 ^ 0x01 ^ 0x1C }, frame.getFrame());
	}

	@Test
	public void readsPayloadAndStatusOfAnAnswer() throws Exception {
		// Length 3 covers the payload 31 32 and the status byte 00, and the checksum is 0x09; the
		// trailing 0x77 does not stop the frame from being read.
		KaanFrame frame = new KaanFrame(new byte[] { 0x09, 0x03, 0x31, 0x32, 0x00, 0x09 ^ 0x03 ^ 0x31 ^ 0x32, 0x77 });
		assertArrayEquals(new byte[] { 0x31, 0x32 }, frame.getPayload());
		assertEquals(0x00, frame.getStatus());
		assertEquals(0, new KaanFrame(new byte[] { 0x02, 0x00, 0x02 }).getPayload().length);
	}

	@Test(expected = FrameChecksumException.class)
	public void refusesAShortFrame() throws Exception {
		// Length 3 announces three bytes, but only two follow and there is no checksum.
		new KaanFrame(new byte[] { 0x09, 0x03, 0x31, 0x32 });
	}

	@Test(expected = FrameChecksumException.class)
	public void refusesAWrongChecksum() throws Exception {
		// The checksum given is 0x09, but the bytes XOR to 0x09 ^ 0x01 ^ 0x00 = 0x08.
		new KaanFrame(new byte[] { 0x09, 0x01, 0x00, 0x09 ^ 0x01 ^ 0x01 });
	}
}
