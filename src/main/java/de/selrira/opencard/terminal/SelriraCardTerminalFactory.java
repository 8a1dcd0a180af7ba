/*
 * Builds the one terminal described by an OpenCard Framework configuration entry and adds it to
 * the registry. createCardTerminals first traces the host's operating system, JDK and VM
 * properties with the driver version. It then checks the argument array and picks the terminal
 * class from args[1], passing args[0] and args[2] through as name and address. open and close keep
 * no state and do nothing.
 */
package de.selrira.opencard.terminal;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalFactory;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.TerminalInitException;
import opencard.core.util.Tracer;

public class SelriraCardTerminalFactory implements CardTerminalFactory {
	
	/**
	 * Used only in the debug trace written by createCardTerminals.
	 */
	private static final String driverVersion_ = "SELRIRA OCF Driver 1.85 build date: 30.10.2002 08:58.37";
	
	/**
	 * Shared by all factory instances; the environment report from createCardTerminals goes
	 * through it.
	 */
	private static Tracer ctracer_ = new Tracer(SelriraCardTerminalFactory.class);

    /**
     * Creates a Factory instance suitable for SELRIRA CardTerminals.
     */
    public SelriraCardTerminalFactory() {
    }
    
    public void open() throws CardTerminalException {
    }
    
    public void close() throws CardTerminalException {
    }
    
    
    public void createCardTerminals(CardTerminalRegistry registry, String[] args) throws CardTerminalException, TerminalInitException {
		String osName = System.getProperty("os.name");
		String osVersion = System.getProperty("os.version");
		String jdkVersion = System.getProperty("java.version");
		String jdkVendor = System.getProperty("java.vendor");
		String osArch = System.getProperty("os.arch");
		String vmVendor = System.getProperty("java.vm.vendor");
		String vmName = System.getProperty("java.vm.name");
		String vmVersion = System.getProperty("java.vm.version");
		Date date = new Date();
		// Day, month and year, then the time to the millisecond after a comma; the pattern also
		// ends in a space.
		DateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss,SSS ");

		ctracer_.debug("createCardTerminals", "\n\n" +
		 	"Date:  " + formatter.format(date) + "\n" +
		    "OS:    " + osName + " Version: " + osVersion + " arch: " + osArch + "\n" +
		    "JDK:   " + jdkVendor + " " + jdkVersion + "\n" +
		    "VM:    " + vmVendor + " " + vmName + " " + vmVersion + "\n" +
		    "driver version: " + SelriraCardTerminalFactory.driverVersion_  + "\n" );

		// Fewer than two entries leave no type to read. Each known type then requires exactly
		// three entries, passed as slot name, type name and address.
		if (args.length < 2)
			throw new TerminalInitException("createCardTerminals: Factory needs 3 parameters");
		// equals is case-sensitive, so "selrirab1" falls through to the unknown-type branch. A
		// known type with four entries passes the length test above but fails the one in its own
		// branch.
		if (args[1].equals("SelriraB1")) {
	    	if (args.length != 3)  
	        	throw new TerminalInitException("createCardTerminals: Factory needs 3 parameters for SELRIRA_B1");
	    	// Slot name, type and address reach the constructor in the order they appear in args.
	    	registry.add(new SelriraB1CardTerminal(args[0], args[1], args[2]));
		} else if (args[1].equals("SelriraB1Pro")) {
	    	if (args.length != 3)  
	        	throw new TerminalInitException("createCardTerminals: Factory needs 3 parameters for SELRIRA_B1_Pro");
	    	registry.add(new SelriraB1ProCardTerminal(args[0], args[1], args[2]));
		} else if (args[1].equals("SelriraKaan")) {
	        if (args.length != 3)  
		        throw new TerminalInitException("createCardTerminals: Factory needs 3 parameters for SELRIRA KAAN");
	        registry.add(new SelriraKaanCardTerminal(args[0], args[1], args[2]));
	    } else {
	    	// An unrecognised type aborts with no terminal added to the registry.
	    	throw new TerminalInitException("Type unknown: " + args[1]);
		}
	}
}
