/*
 * Checks that the serial-port, OCF and Selrira terminal classes can be loaded, exiting with status
 * 1 at the first one missing. It then starts the smart card service and walks every registered
 * card terminal, printing its address, name, type and slot count, then each slot's card presence
 * and ATR in hex. main drives the flow, printTerminalInfo loops over a terminal's slots, and
 * printSlotInfo queries a single slot. SmartCard.start must run before the registry is read.
 */
package de.selrira.opencard.samples;

import java.util.Enumeration;

import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.util.HexString;

/**
 * small sample, which displays information about all available card
 * terminals and smart cards in it.
 * 
 */
public class TerminalSample {

    public static void main(String[] args) {

        String name = "javax.comm.SerialPort";
        try {
            // load the SerialPort class
            Class.forName(name);
        } catch (ClassNotFoundException e) {
            System.out.println("Couldn't load class " + name + "\n" +
                    "Please check your javax.comm installation!");
            System.exit(1);
        }

        name = "opencard.core.service.SmartCard";
        try {
            // check that the OCF classes are available
            Class.forName(name);
        } catch (ClassNotFoundException e) {
            System.out.println("Couldn't load class " + name + "\n" +
                    "Please check your OCF installation!");
            System.exit(1);
        }

        // Loading the terminal class by name only confirms it is on the classpath; nothing here
        // creates an instance.
        name = "de.selrira.opencard.terminal.SelriraB1ProCardTerminal";
        try {
            Class.forName(name);
        } catch (ClassNotFoundException e) {
            System.out.println("Couldn't load class " + name + "\n" +
                    "Please check, if 'selrira.jar' is in your classpath!");
            System.exit(1);
        }

        try {

            // perform initialization for the smart card service
            SmartCard.start();

            // access to all plugged in card terminals
            CardTerminalRegistry registry =
                    CardTerminalRegistry.getRegistry();

            // ask for all card terminals and print some information on them
            Enumeration terminals = registry.getCardTerminals();
            // The Enumeration is raw, so each element is cast to CardTerminal; any exception ends
            // the loop and jumps to the catch, past the shutdown call.
            while (terminals.hasMoreElements()) {
                printTerminalInfo((CardTerminal) terminals.nextElement());
            }

            // shutdown
            SmartCard.shutdown();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void printTerminalInfo(CardTerminal terminal) {
        System.out.println("Address: " + terminal.getAddress() + "\n" +
                "Name:    " + terminal.getName() + "\n" +
                "Type:    " + terminal.getType() + "\n" +
                "Slots:   " + terminal.getSlots() + "\n");

        // Slot ids run from 0, so a terminal reporting 2 slots gets calls for ids 0 and 1, and one
        // reporting 0 slots prints nothing further.
        int slots = terminal.getSlots();

        for (int i = 0; i < slots; i++) {
            printSlotInfo(terminal, i);
        }
    }

    public static void printSlotInfo(CardTerminal terminal, int id) {
        try {
            System.out.println("Info for slot ID: " + id);
            // The ATR is read only when a card is present; a CardTerminalException from either
            // call is printed and the method returns, so the caller's loop continues with the next
            // slot.
            if (terminal.isCardPresent(id)) {
                System.out.println("card present: yes");
                System.out.println("ATR: " + HexString.hexify(
                        terminal.getCardID(id).getATR()));
            } else {
                System.out.println("card present: no");
            }
        } catch (CardTerminalException e) {
            e.printStackTrace();
        }
    }
}
