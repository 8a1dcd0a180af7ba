/*
 * Checks that SelriraKaanProtocol, set to T=1 and writing to a stream whose every write throws,
 * reports each exchange as a T1Exception.
 */
package de.selrira.opencard.terminal.protocol;

import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;

import opencard.opt.terminal.protocol.T1Exception;

import org.junit.Test;

public class SelriraKaanProtocolTest {

	@Test(timeout = 10000)
	public void reportsEveryT1ExchangeOnABrokenLine() throws Exception {
		OutputStream broken = new OutputStream() {
			public void write(int b) throws IOException {
				throw new IOException("line broken");
			}
		};
		SelriraKaanProtocol protocol = new SelriraKaanProtocol(0, 0, 1000, new ByteArrayInputStream(new byte[0]), broken, null);
		protocol.setSmartCardProtocol(protocol.PROTOCOL_T1);
		// Two rounds, so the exchange after a first failure must fail the same way; the ten-second
		// limit fails the test if an exchange hangs instead.
		for (int i = 0; i < 2; i++) {
			try {
				protocol.transmit(0, 0, new byte[] { 0x00, (byte) 0xB0, 0x00, 0x00, 0x04 });
				fail("exchange on a broken line succeeded");
			} catch (T1Exception e) {
			}
		}
	}
}
