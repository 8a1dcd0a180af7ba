/*
 * Checks that SelriraCardTerminalFactory rejects bad configuration with TerminalInitException. One
 * case is a parameter list with a fourth entry after name, type and port. The other is an unknown
 * type, whose name must appear in the message so that the faulty entry can be found.
 */
package de.selrira.opencard.terminal;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.TerminalInitException;

import org.junit.Test;

public class SelriraCardTerminalFactoryTest {

	private final SelriraCardTerminalFactory factory = new SelriraCardTerminalFactory();

	@Test(expected = TerminalInitException.class)
	public void refusesAWrongNumberOfParameters() throws Exception {
		factory.createCardTerminals(CardTerminalRegistry.getRegistry(),
			new String[] { "Kaan", "SelriraKaan", "COM3", "extra" });
	}

	@Test
	public void refusesAnUnknownTypeByItsName() throws Exception {
		try {
			factory.createCardTerminals(CardTerminalRegistry.getRegistry(),
				new String[] { "Reader", "SelriraX9", "COM1" });
			fail("unknown type accepted");
		} catch (TerminalInitException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("SelriraX9"));
		}
	}
}
