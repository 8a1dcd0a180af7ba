package de.selrira.opencard.terminal;

import opencard.core.terminal.CardTerminalException;

/**
 *  This class will control a Selrira B1 Pro card terminal, a B1 with a PIN pad.
 *  It speaks the B1's protocol, so everything is done by SelriraB1CardTerminal.
 */
public class SelriraB1ProCardTerminal extends SelriraB1CardTerminal {

	/**
	 *  Constructor for opencard implementation
	 *
	 *@param  name     the name of the terminal
	 *@param  type     the type of the terminal
	 *@param  address  the address of the terminal (serial port name)
	 *@throws  CardTerminalException
	 */
	protected SelriraB1ProCardTerminal(String name, String type, String address)
		throws CardTerminalException {
		// It keeps no state of its own; opening and every command run through the B1 code.
		super(name, type, address);
	}
}
