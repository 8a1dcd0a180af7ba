/*
 * Runs the TerminalSample program and checks its whole console output against a fixed listing of
 * three terminals on COM1 to COM3: the first two with a card and its ATR, the third without one.
 */
package de.selrira.opencard.samples;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class TerminalSampleTest {

	private static final String LISTING =
		"Address: COM1\nName:    B1\nType:    SelriraB1\nSlots:   1\n\n"
		+ "Info for slot ID: 0\ncard present: yes\nATR: 3B 02 14 50\n"
		+ "Address: COM2\nName:    B1Pro\nType:    SelriraB1Pro\nSlots:   1\n\n"
		+ "Info for slot ID: 0\ncard present: yes\nATR: 3B 82 81 31 20 45 53 52 56\n"
		+ "Address: COM3\nName:    Kaan\nType:    SelriraKaan\nSlots:   1\n\n"
		+ "Info for slot ID: 0\ncard present: no\n";

	/** Runs with opencard.properties of the project root and the ports of javax.comm.properties. */
	@Test
	public void listsEveryConfiguredTerminalWithItsCard() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush sends every println to the buffer at once, and the finally block restores the
		// console even when main throws.
		System.setOut(new PrintStream(printed, true));
		try {
			TerminalSample.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// Line ends become \n so that the listing matches on any platform.
		assertEquals(LISTING, printed.toString().replace(System.lineSeparator(), "\n"));
	}
}
