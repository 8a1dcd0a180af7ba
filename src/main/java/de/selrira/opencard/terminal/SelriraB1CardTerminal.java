package de.selrira.opencard.terminal;

import de.selrira.opencard.terminal.protocol.SelriraB1T1Protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

import opencard.core.terminal.CardID;
import opencard.core.terminal.CardNotPresentException;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.Pollable;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.terminal.TerminalTimeoutException;
import opencard.core.util.HexString;
import opencard.core.util.Tracer;
import opencard.opt.terminal.protocol.T1Exception;
import opencard.opt.terminal.protocol.T1IOException;
import opencard.opt.terminal.protocol.T1TimeoutException;
import opencard.opt.util.TLV;
import opencard.opt.util.Tag;

/**
 *  This class will control a Selrira B1 card terminal. It will open the serial
 *  port and set up the T=1 protocol for the communication with the reader.
 *  If necessary it does the protocol transformation (T=0 &lt;--&gt; T=1) depending on
 *  the card in the terminal. The card slot is assumed always to be 0.<br>
 *  <br>
 *  Known limitations:<br>
 *  1. Only one card slot is available.<br>
 */
public class SelriraB1CardTerminal extends CardTerminal
	implements Pollable {

	/**
	 *  debug and problem tracer
	 */
	private static Tracer tracer = new Tracer(SelriraB1CardTerminal.class);


	/**
	 *  serial port
	 */
	private SerialPort serialPort = null;
	/**
	 *  input stream of serial port
	 */
	private InputStream inputStream = null;
	/**
	 *  output stream of serial port
	 */
	private OutputStream outputStream = null;

	/**
	 *  flag for card presence
	 */
	private boolean cardFound = false;
	/**
	 *  flag to indicate the state of this instance
	 */
	private boolean closed = true;

	/**
	 *  the T1 protocol implementation
	 */
	public SelriraB1T1Protocol protocol_ = null;

	/**
	 *  cached atr storage
	 */
	private byte[] cachedAtr = null;

	/**
	 *  card status (after reset)
	 */
	private int cardStatus = 0;


	/**
	 *  configuration information (card terminal version)
	 */ 
	private String configFile;

	/**
	 *  T=0 protocol type
	 */
	public final byte PROTOCOL_T0 = 0;

	/**
	 *  T=1 protocol type
	 */
	public final byte PROTOCOL_T1 = 1;

	/**
	 *  Protocol type running on the card
	 */
	private int protocolType;


	/**
	 *  46h Tag, by which the information about the manufacturer can be got
	 */
	public static final byte CARD_MANUFACTURER_DO = 0x46;

	/**
	 *  80h Tag, by which the card status can be got
	 */
	public static final byte ICC_STATUS_DO = (byte) 0x80;

	/**
	 *  81h Tag, by which the functional unit (z.B. pin-pad) can be got.
	 */
	public static final byte FUNCTIONAL_UNIT_DO = (byte) 0x81;


	/**
	 *  Constructor for opencard implementation
	 *
	 *@param  name     the name of the terminal
	 *@param  type     the type of the terminal
	 *@param  address  the address of the terminal (serial port name)
	 *@throws  CardTerminalException
	 */
	protected SelriraB1CardTerminal(String name, String type, String address)
		throws CardTerminalException {
		// Only one slot is registered; every status, reset and transmit path below works on slot
		// 0.
		super(name, type, address);
		addSlots(1);
	}


	/**
	 *  Do a complete reset of this card terminal. <br>
	 *  This method will trigger the CardTerminal Reset Mechanism.
	 *
	 *@exception  CardTerminalException  thrown, if an communication error to
	 *      Selrira card terminal occurs
	 */
	public void resetCT()
		throws CardTerminalException {

		tracer.debug("resetCT", "reseting CT");
		byte[] command = new byte[4];
		command[0] = (byte) 0x20; //CLA
		command[1] = (byte) 0x11; //INS
		command[2] = (byte) 0x0; //P1
		command[3] = (byte) 0x0; //P2

		// CLA 0x20 / INS 0x11 with P1 0 addresses the terminal itself; only SW 9000 counts as
		// success here.
		ResponseAPDU resp = internalSendAPDU(0, new CommandAPDU(command), 0);
		if (!(resp.sw() == 0x9000))
			throw new CardTerminalException();

		tracer.debug("resetCT", "done");
	}


	/**
	 *  Do a complete reset of the smartcard.
	 *
	 *@exception  CardNotPresentException  thrown, if card is not present.
	 *@exception  CardTerminalException    thrown, if an communication error to
	 *      Selrira card terminal occurs.
	 */
	public void resetICC()
		throws CardNotPresentException, CardTerminalException {

		tracer.debug("resetICC", "reseting CT");

		byte[] command = new byte[4];
		command[0] = (byte) 0x20; //CLA
		command[1] = (byte) 0x11; //INS
		command[2] = (byte) 0x01; //P1
		command[3] = (byte) 0x00; //P2

		ResponseAPDU resp = internalSendAPDU(0, new CommandAPDU(command), 0);

		// SW 64A1 is mapped to CardNotPresentException before the generic check, so callers can
		// tell "no card" apart from other failures.
		if (resp.sw() == 0x64A1)
			throw new CardNotPresentException("No card present", this, 0);
		// Both 9000 and 9001 are accepted as a successful reset.
		if (!(resp.sw() == 0x9000 || resp.sw() == 0x9001))
			throw new CardTerminalException();

		tracer.debug("resetICC", "done");

	}


	/**
	 *  reset smartcard with specified voltage
	 *
	 *@param  use18Volt                    1.8 V power supply if true, 3.3 V else
	 *@exception  CardNotPresentException  thrown, if card is not present
	 *@exception  CardTerminalException    thrown, if an communication error to
	 *      Selrira card terminal occurs
	 */
	public byte[] resetICC(boolean use18Volt)
		throws CardNotPresentException, CardTerminalException {

		tracer.debug("resetICC(boolen)", "reseting CT");

		byte[] command = new byte[4];
		command[0] = (byte) 0x20; //CLA
		command[1] = (byte) 0x11; //INS
		command[2] = (byte) 0x01; //P1

		// P2 selects the supply voltage: 0x01 for 3.3 V, 0x02 for 1.8 V.
		if (!use18Volt)
			command[3] = (byte) 0x01; //P2 3.3 V
		else
			command[3] = (byte) 0x02; //P2 1.8 V

		ResponseAPDU resp = internalSendAPDU(0, new CommandAPDU(command), 0);

		if (resp.sw() == 0x64A1)
			throw new CardNotPresentException("No card present", this, 0);
		if (!(resp.sw() == 0x9000 || resp.sw() == 0x9001))
			throw new CardTerminalException();

		tracer.debug("resetICC(boolean)", "done");

		// The response data returned here is passed back unchanged; no ATR is cached by this path.
		return resp.data();
	}


	/**
	 *  wait for card insertion and reset it
	 *
	 *@param  timeout                       timeout in seconds
	 *@param  use18Volt                     1.8 V power supply if true, 3.3 V else
	 *@return                               The aTR value
	 *@exception  TerminalTimeoutException  thrown, if there has no card inserted
	 *      within timeout
	 *@exception  CardTerminalException     thrown, if an communication error to
	 *      Selrira card terminal occurs
	 */
	public byte[] requestICC(int timeout, boolean use18Volt)
		throws TerminalTimeoutException, CardTerminalException {

		tracer.debug("requestICC", "requesting ICC");

		ResponseAPDU resp;
		byte[] command = new byte[4];

		command[0] = (byte) 0x20; //CLA
		command[1] = (byte) 0x12; //INS
		command[2] = (byte) 0x01; //P1

		if (!use18Volt)
			command[3] = (byte) 0x01; //P2 3,3V
		else
			command[3] = (byte) 0x02; //P2 1,8V

		//calculation the immediate data field
		byte[] data = null;
		int dataLength = 0;

		// A timeout of 0 sends a bare 4-byte command with no data field and no Le. Otherwise the
		// timeout becomes a TLV with tag 0x80 and a single value byte, so values above 255 wrap
		// when cast to byte. For example, timeout 10 gives data 80 01 0A.
		if (timeout != 0) {
			byte[] b = new byte[1];
			b[0] = (byte) 0x80;
			Tag funcTag = new Tag(b);
			TLV time = new TLV(funcTag, (byte) timeout);
			data = time.toBinary();
			dataLength = data.length;
		}

		//calculate the size of the command APDU
		int size = command.length;
		int dataPosition = 0;

		if (timeout != 0) {
			size = size + dataLength;
			dataPosition = dataPosition + dataLength;
		}

		// Two extra bytes are reserved: one for Lc in front of the data and one for Le at the end.
		if (timeout != 0) {
			size = size + 2;
		}

		byte[] pbData = new byte[size];

		System.arraycopy(command, 0, pbData, 0, command.length);

		// For timeout 10 the finished command is 20 12 01 01 03 80 01 0A 00: header, then Lc = 3,
		// then the TLV, then Le = 0x00 in the last byte.
		int value = command.length;
		if (timeout != 0) {
			pbData[value++] = (byte) dataPosition;
			if (timeout != 0) {
				System.arraycopy(data, 0, pbData, value, dataLength);
				value = value + dataLength;
			}
			pbData[value = pbData.length - 1] = (byte) 0x00;
		}

		resp = internalSendAPDU(0, new CommandAPDU(pbData), 0);

		// The specific SW values are checked first so each maps to its own exception. Anything
		// else that is not 9000 or 9001 ends as a plain CardTerminalException.
		if (resp.sw() == 0x6200) // no card presented within x seconds
			throw new TerminalTimeoutException(
				"no card presented within specified time", timeout);
		else if (resp.sw() == 0x6201) // smart card already activated
			throw new CardTerminalException("ICC already present and activated");
		else if (resp.sw() == 0x6400) // reset was not successful
			throw new CardTerminalException("Reset not successful");
		else if (resp.sw() == 0x6401) //Process aborted by pressing of cancel key
			throw new CancelKeyPressedException(
				"Process aborted by pressing of cancel key");
		if (!(resp.sw() == 0x9000 || resp.sw() == 0x9001))
			throw new CardTerminalException();

		tracer.debug("requestICC", "done");
		return resp.data();
	}


	/**
	 *  get the current card terminal status
	 *
	 *@param  statusDO                  the card manufacturer's data object or an
	 *      other tag
	 *@return                           The data returned from Selrira Card
	 *      Terminal. Depending on the data object to be returned, the format of the
	 *      answer is set.
	 *@exception  CardTerminalException thrown, if an communication error to Selrira
	 *      card terminal occurs, or wrong argument statusDO
	 */
	public byte[] getCTStatus(byte statusDO)
		throws CardTerminalException {

		tracer.debug("getCTStatus", "getting CT status");

		// Only the three data-object tags declared above are sent to the terminal; any other value
		// is rejected before any I/O.
		if (!(statusDO == CARD_MANUFACTURER_DO
			|| statusDO == ICC_STATUS_DO	|| statusDO == FUNCTIONAL_UNIT_DO	))
			throw new CardTerminalException("Invalid statusDO argument.");

		byte[] command = new byte[5];
		command[0] = (byte) 0x20; //CLA
		command[1] = (byte) 0x13; //INS
		command[2] = (byte) 0x00; //P1
		command[3] = statusDO; //P2
		command[4] = 0x00; //Le-Data
		ResponseAPDU resp = internalSendAPDU(0, new CommandAPDU(command), 0);

		// Only 9000 is accepted; status requests do not treat 9001 as success.
		if (!(resp.sw() == 0x9000))
			throw new CardTerminalException();

		tracer.debug("getCTStatus", "done");
		return resp.data();

	}


	/**
	 *  get ICC status from terminal
	 *
	 *@return                        One byte including the card status answer.
	 *@exception  CardTerminalException  thrown, if an communication error to Selrira
	 *      card terminal occurs
	 */
	public byte[] getICCStatus()
		throws CardTerminalException {

		tracer.debug("getICCStatus", "getting ICC status");

		// This is the same request that updateCardStatus sends, but the result goes to the caller
		// and is not stored in cardStatus.
		byte[] command = new byte[5];
		command[0] = (byte) 0x20; //CLA
		command[1] = (byte) 0x13; //INS
		command[2] = (byte) 0x01; //P1
		command[3] = ICC_STATUS_DO; //P2
		command[4] = 0x00; //Le-Data
		ResponseAPDU resp = internalSendAPDU(0, new CommandAPDU(command), 0);

		if (!(resp.sw() == 0x9000))
			throw new CardTerminalException();

		tracer.debug("getICCStatus", "done");

		return resp.data();
	}


	/**
	 *  deactivate smartcard
	 *
	 *@exception  CardNotPresentException  thrown, if card is not present
	 *@exception  CardTerminalException    thrown, if an communication error to
	 *      Selrira card terminal occurs
	 */
	public void ejectICC()
		throws CardTerminalException {

		tracer.debug("ejectICC", "ejecting ICC");

		byte[] command = new byte[4];
		command[0] = (byte) 0x20; //CLA
		command[1] = (byte) 0x15; //INS
		command[2] = (byte) 0x01; //P1
		command[3] = (byte) 0x00; //P2
		ResponseAPDU resp = internalSendAPDU(0, new CommandAPDU(command), 0);

		// CardNotPresentException is a CardTerminalException, so it fits the narrower throws
		// clause.
		if (resp.sw() == 0x64A1)
			throw new CardNotPresentException("no card present", this, 0);
		if (!(resp.sw() == 0x9000 || resp.sw() == 0x9001))
			throw new CardTerminalException();

		tracer.debug("ejectICC", "done");
	}


	/**
	 *  open connection to CT
	 *
	 *@exception  CardTerminalException  thrown, if opening serial port was not
	 *      successful
	 */
	public void open()
		throws CardTerminalException {

		try {
			//Open the Port
			tracer.info("open", "open terminal: " + getName());
			tracer.debug("open", "opening serial port " + getAddress());

			CommPortIdentifier portIdentifier =
				CommPortIdentifier.getPortIdentifier(getAddress());

			tracer.debug("open", "opening serial port(2) " + getAddress());

			// The port is opened under the terminal name with a 5 ms ownership wait.
			serialPort =
				(SerialPort) portIdentifier.open(getName(), 5);

			//Set commport paramerters
			tracer.debug("open", "set port to 9600 baud with 8N1");
			// The line is set to 9600 baud, 8 data bits, 1 stop bit and even parity, with no flow
			// control.
			serialPort.setSerialPortParams(
				9600,
				SerialPort.DATABITS_8,
				SerialPort.STOPBITS_1,
				SerialPort.PARITY_EVEN);
			serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
			// Reads return as soon as one byte arrives, or after a 5 ms receive timeout.
			serialPort.enableReceiveThreshold(1);
			serialPort.enableReceiveTimeout(5);

			// get the streams
			outputStream = serialPort.getOutputStream();
			inputStream = serialPort.getInputStream();

			// initiate protocol for reader-host communication (host = 2, reader = 1)
			tracer.debug(
				"open",
				"Initiate protocol for reader communication\nhost   = 2\nreader = 1");
			// The protocol is built with host address 2, reader address 1 and a 2000 value on the
			// port's streams. It must exist before it is registered as the port listener below.
			protocol_ =
				new SelriraB1T1Protocol(
					2,
					1,
					2000,
					inputStream,
					outputStream);

			// add protocol object as eventListener to serialPort
			try {
				// A serial port accepts only one listener; a second registration throws
				// TooManyListenersException.
				serialPort.addEventListener(protocol_);

				//set serial port to notify when data is available
				serialPort.notifyOnDataAvailable(true);
			} catch (TooManyListenersException me) {
				me.printStackTrace();
				throw new CardTerminalException(me.getMessage());
			}

			// now open the protocol
			protocol_.open();

		} catch (NoSuchPortException nsp) {
			throw new CardTerminalException(nsp.getMessage());
		} catch (PortInUseException piu){
			throw new CardTerminalException(piu.getMessage());
		} catch (UnsupportedCommOperationException pcoe){
			serialPort.close();
			throw new CardTerminalException(pcoe.getMessage());
		} catch (T1Exception t1e){
			serialPort.close();
			throw new CardTerminalException(t1e.getMessage());
		}catch (IOException ioe) {
			serialPort.close();
			throw new CardTerminalException(ioe.getMessage());
		}

		// read the configuration
		try {
			configFile = readConfiguration();
		} catch (CardTerminalException e) {
			serialPort.close();
			throw e;
		}

		tracer.debug("open", "Configuration File: " + configFile);
		// The reader is accepted only if the identification string from readConfiguration contains
		// "SELRIRA". A null result, when no tag 0x01 is found, is rejected as well; a refused
		// reader's port is closed again, like that of every open that fails once the port is open.
		if (configFile == null || configFile.indexOf("SELRIRA") == -1) {
			serialPort.close();
			throw new CardTerminalException(
					"Card Treminal is not a Selrira Card Terminal!!!");
		}

		// since everything is ok - switch the status
		tracer.debug("open", "add terminal to polling-list");
		// Polling is enabled only after identification succeeds.
		CardTerminalRegistry.getRegistry().addPollable(this);
		// closed must be false before updateCardStatus runs, because that method sends its request
		// only while the terminal is open.
		closed = false;

		// promote card status
		updateCardStatus(0);
	}


	/**
	 *  close connection to CT
	 *
	 *@exception  CardTerminalException  thrown, if closing serial port was not
	 *      successful
	 */
	public void close()
		throws CardTerminalException {

		tracer.info("close", "close " + getName());
		
		// Calling close twice is harmless: the second call does nothing.
		if (!closed) {
			tracer.debug("close", "remove terminal from polling list");
			// Polling is removed and closed is set before the streams are torn down, so poll()
			// stops issuing transmissions on a closing port.
			CardTerminalRegistry.getRegistry().removePollable(this);
	
			closed = true;
	
			try {
				tracer.debug("close", "close communication protocol");
				protocol_.close();
	
				tracer.debug("close", "close serial in- and output streams");
				inputStream.close();
				outputStream.close();
	
				tracer.debug("close", "close serial port");
				serialPort.close();
	
			} catch (IOException ioe) {
				throw new CardTerminalException(ioe.toString());
			}
		}

	}


	/**
	 * Check if a card is inserted in the specified slot of the card terminal.
	 * 
	 * @param slot  the no. of cardslot to be checked<br>
	 * As this terminal has only one slot, the slot paramater is useless here. 
	 * @return 	true, if a card is inserted
	 * @exception  CardTerminalException  thrown, if status of cardslot can't be 
	 * requested 
	 */
	public boolean isCardPresent(int slot)
		throws CardTerminalException {

		// check internally cached card status (0x04 = card present)
		return (getCachedStatus(slot) & 4) == 4;
	}


	/**
	 * Check if an ICC is inserted in given cardslot and get its cardId 
	 * @param slot  the number of the cardslot to be checked<br>
	 * As this terminal has only one slot, this parameter is useless here.
	 * @return 	the cardID of the inserted card, or null if no card is present
	 * @exception  CardTerminalException
	 * 		cardID of card in given slot is not available 
	 */

	public CardID getCardID(int slot)
		throws CardTerminalException {

		// null is returned when no card is present, as documented.
		CardID cid = null;

		tracer.info("getCardID", "get the CardID");

		// check the internal cached card status (0x04 = card present)
		if ((getCachedStatus(slot) & 4)
			== 4) {

			// card inserted - request cardId

			if (cachedAtr == null) {
				// no cached information available

				tracer.debug(
					"getCardID",
					"Cached CardID not available - request ATR from reader.");

				tracer.debug("getCardID", "power up card and get ATR");

				// When nothing is cached, the card is powered up here; that also fills cachedAtr
				// and sets protocolType for later APDUs.
				cid = new CardID(this, slot, powerUpCard(slot));

				tracer.debug(
					"getCardID",
					"CardID from new ATR: " + cid);
			} else {
				// cardId is cached

				tracer.debug(
					"getCardID",
					"CardID from cached ATR: " + cid);

				cid = new CardID(this, slot, cachedAtr);
			}

		} else {
			// no card inserted
			tracer.debug(
				"getCardID",
				"no card inserted -  invalidate cached ATR.");

			// A missing card clears the cached ATR, so the next insertion powers the card up
			// again.
			cachedAtr = null;
		}

		return cid;
	}


	/**
	 * polling the reader for card insertion or removal
	 * 
	 *@exception  CardTerminalException thrown, if polling returns unmeaning
	 *      results, or the reader is not ready for polling
	 */
	public void poll()
		throws CardTerminalException {

		// After close, poll() becomes a no-op, so no request is sent on the released port.
		if (!closed) {

			tracer.debug("poll", "poll " + getName() + "...");

			tracer.debug("poll", "Update internal card status information.");

			updateCardStatus(0);

			// cardFound keeps the last reported state. Listeners are notified only on a change: an
			// insertion when it goes from absent to present, a removal when it goes from present
			// to absent.
			if (!cardFound) {
				// previously no card available
				if (isCardPresent(0)) {
					cardFound = true;
					tracer.debug("poll", "Card found in slot 0.");

					tracer.debug("poll", "notify CTListeners about inserted card");

					cardInserted(0);
				}
			} else {
				// card was previously inserted, but now card is removed

				if (!isCardPresent(0)) {
					tracer.debug("poll", "Card removed - invalidate cached informations.");

					cardFound = false;
					// The ATR is dropped on removal, so a newly inserted card is powered up again
					// instead of reusing the old ATR.
					cachedAtr = null;

					tracer.debug("poll", "notify CTListeners about removed card");
					cardRemoved(0);
				}
			}
		}

	}


	/**
	 * Called from superklasse if the card should be reset.
	 * Not implemented by this terminal; always returns null.
	 * 
	 * @param  slot    the slot used
	 * @param  ms      used to specify methods to be used at this moment
	 * @return         always null
	 * @exception  CardTerminalException  not thrown by this implementation
	 * 
	 */
	protected CardID internalReset(int slot, int ms)
		throws CardTerminalException {
            
        tracer.debug("internalReset", "not yet implemented");
            
		return null;
	}


	/**
	 * Called from parent to transmit an APDU to the Card.
	 * 
	 * @param  slot      the slot to use
	 * @param  c         the APDU to send to the card
	 * @param  flags     not used by this terminal
	 * @return           the card's answer
	 * @exception  CardTerminalException  thrown, if there happen a
	 *          communication error to the CardTerminal or an APDU can't be send
	 *          over an inserted card.
	 */
	protected ResponseAPDU internalSendAPDU(int slot, CommandAPDU c, int flags)
		throws CardTerminalException {

		ResponseAPDU resp = null;

		tracer.debug("internalSendAPDU", "sending " + c);

		byte[] buf = c.getBytes();
		byte[] bResp = null;
		try {
			// protocolType starts at 0 (T=0) and is updated only by powerUpCard. Reader commands
			// sent before any power-up, such as those from resetCT and requestICC, therefore take
			// the T=0 conversion path.
			if (protocolType == PROTOCOL_T1) {
				bResp = protocol_.transmit(2, 0, buf);
			} else {

				// For a 4-byte T=0 command (case 1), P3 = 0x00 is appended, because T=0 always
				// needs five header bytes.
				if (buf.length == 4) {
					tracer.debug("internalSendAPDU", "T=0 case 1 ");
					//                      CARD_CASE_1:
					// command of form: CLA+INS+P1+P2 --> usual for reset
					byte[] newbuf = new byte[5];
					System.arraycopy(buf, 0, newbuf, 0, 4);
					newbuf[4] = 0x00;

					bResp =
						protocol_.transmit(
							2,
							0,
							newbuf);
					if (bResp == null)
						throw new CardTerminalException("no response");

				} else if (buf.length == 5) {
					//                      CARD_CASE_2:
					// command of form: CLA+INS+P1+P2+Le
					tracer.debug("internalSendAPDU", "T=0 case 2 ");

					bResp =
						protocol_.transmit(
							2,
							0,
							buf);

					if (bResp != null) {

						switch (bResp[bResp.length - 2]) { // SW1 as status code
							// SW1 0x6C means the card rejected Le and gave the correct length in
							// SW2. The command is resent once with that Le. An original Le of 0x00
							// stands for 256.
							case (byte) 0x6C :
								tracer.debug(
									"internalSendAPDU",
									"T=0 response case 2S.3 (Le rejected, La indicated in SW2)");
								//resend command with right Le
								int requestedLength;

								if (buf[4] == 0)
									requestedLength = 256;
								else
									requestedLength = buf[4] & 0xFF;

								buf[4] = bResp[bResp.length - 1]; //correct Le

								byte[] tempBuf =
									protocol_.transmit(
										2,
										0,
										buf);
								if (tempBuf == null)
									throw new CardTerminalException("no response from reader");

								// The result is trimmed to the length the caller asked for,
								// keeping the trailing SW. For example, with Le 0x10 and 0x20
								// bytes returned, bResp holds 16 data bytes plus SW1 SW2.
								if (tempBuf.length - 2 > requestedLength) {

									// more data than requested --> cut length
									bResp = new byte[2 + requestedLength];
									System.arraycopy(
										tempBuf,
										0,
										bResp,
										0,
										requestedLength);
									System.arraycopy(
										tempBuf,
										tempBuf.length - 2,
										bResp,
										bResp.length - 2,
										2);
								} else {
									bResp = tempBuf;
								}
								break;
							case (byte) 0x67 :
								tracer.debug(
									"internalSendAPDU",
									"T=0 response case 2S.2 (Le rejected definitely)");
								//usually error message without data field

								break;
							default :
								// case 2S.1 and 2S.4
								// data field with status code at the end
								tracer.debug("internalSendAPDU", "T=0 response cases 2S.1 and 2S.4 ");

								// nothing more to do

								break;
						} // switch

					} else throw new CardTerminalException("no response from reader");

				} else {
					//                      CARD_CASE_3:
					//                      CARD_CASE_4:
					// command of form: CLA+INS+P1+P2+Lc+DATA 
					// --> Case 3  or with Le at the end --> Case 4
					
					if (buf[4] + 5 == buf.length) {
						tracer.debug("internalSendAPDU", "T=0 case 3");
						// no Le at the end
						
					}else { 
						// Le at the end of command buf
						tracer.debug("internalSendAPDU", "T=0 case 4");				
					}

					// cut last Le
					int newBufSize = ((buf[4] & 0xFF) + 5);
					byte[] newBuf = new byte[newBufSize];
					System.arraycopy(buf, 0, newBuf, 0, newBufSize);

					bResp =
						protocol_.transmit(
							2,
							0,
							newBuf);

					if (bResp != null) {
						byte[] transBuf;

						// The buffer length decides the case: exactly Lc + 5 bytes is case 3, so
						// the card's answer is used directly.
						if ((buf[4] & 0xFF) + 5 == buf.length) {
							//                              CARD_CASE_3:
							// command of form: CLA+INS+P1+P2+Lc+DATA
							transBuf = bResp;

						} else {
							// Case 4S.x and 4E.x: fetch the response data with GET RESPONSE
							transBuf = new byte[300];
							// In case 4, the data is fetched with GET RESPONSE using the original
							// CLA and the stripped Le. The collected answer must fit the 300-byte
							// buffer.
							int resLen =
								receiveData(
									transBuf,
									0,
									bResp,
									buf[0],
									buf[buf.length - 1]);
							bResp = new byte[resLen];
							System.arraycopy(transBuf, 0, bResp, 0, resLen);

						} // else Case 4

					} else throw new CardTerminalException("no response");

				} // else length

			} // else PROTOCOLL
			
			// Every branch ends here: a null or empty answer becomes a CardTerminalException
			// instead of a ResponseAPDU.
			if (bResp != null) {
				if (bResp.length > 0) {
					
					resp = new ResponseAPDU(bResp);
					
				} else
					throw new CardTerminalException("no response from smartcard");
			} else
				throw new CardTerminalException("no response from reader");

		} catch (T1Exception pe) {
			// Protocol-level errors reach callers only as CardTerminalException.
			tracer.debug("internalSendAPDU", "T1Exception remapped to CardTerminalException");
			throw new CardTerminalException(pe.toString());
		}

		tracer.debug("internalSendAPDU", "got response: " + resp);

		return resp;
	}


	/**
	 * receiving response from card in T=0 mode.
	 * 
	 * @param  response        buffer to store response
	 * @param  posResponse     current buffer location
	 * @param  receiveBuf      data last inserted in buffer
	 * @param  cla             class byte for the GET RESPONSE command
	 * @param  le              expected length (Le) for the GET RESPONSE command
	 * @return                 the number of bytes stored in the response buffer
	 * @exception  T1IOException thrown: lower level communication problem
	 * @exception  T1TimeoutException thrown: no answer received within timeout
	 * @exception  T1Exception thrown: protocol error
	 * @exception  CardTerminalException thrown: other exceptions
	 */
	private int receiveData(
		byte[] response,
		int posResponse,
		byte[] receiveBuf,
		byte cla,
		byte le)
		throws
			T1IOException,
			T1TimeoutException,
			T1Exception,
			CardTerminalException {

		// GET RESPONSE is issued only when the previous answer is 9000 or SW1 is 0x61. Any other
		// status word is copied through unchanged as the final answer.
		if ((receiveBuf[receiveBuf.length - 2] == (byte) 0x90
			&& receiveBuf[receiveBuf.length - 1] == (byte) 0x00)
			|| receiveBuf[receiveBuf.length - 2] == (byte) 0x61) {

			tracer.debug("internalSendAPDU - getData","T=0 response cases 4S.2 or 4S.3");

			byte[] getResponseAPDU = new byte[5];
			// define class-byte
			getResponseAPDU[0] = cla;
			// define instruction byte: GetResponse
			getResponseAPDU[1] = (byte) 0xC0;
			//define parameter-bytes
			getResponseAPDU[2] = (byte) 0x00;
			getResponseAPDU[3] = (byte) 0x00;
			//define length byte
			getResponseAPDU[4] = le;

			byte[] getBuf =
				protocol_.transmit(
					2,
					0,
					getResponseAPDU);
			if (getBuf == null)
				throw new CardTerminalException("no response");

			// SW1 of the GET RESPONSE answer decides the next step. 0x6C retries once with the
			// corrected Le, with 0x00 counting as 256.
			switch (getBuf[getBuf.length - 2]) { // SW1 as status code
				case (byte) 0x6C :
					tracer.debug("internalSendAPDU",
							"T=0 response case 4S.3 (Le rejected, La indicated in SW2)");

					// resend command with right Le
					int requestedLength;

					if (getResponseAPDU[4] == 0)
						requestedLength = 256;
					else
						requestedLength = getResponseAPDU[4] & 0xFF;

					getResponseAPDU[4] = getBuf[getBuf.length - 1]; //correct Le

					getBuf =
						protocol_.transmit(
							2,
							0,
							getResponseAPDU);
					if (getBuf == null)
						throw new CardTerminalException(
							"no response from reader!");

					break;

				case (byte) 0x67 :
					tracer.debug("internalSendAPDU",
							"T=0 response case 4S.2 (Le rejected definitely)");
					// usually error message without data field
					break;

				// SW1 0x61 means more data is waiting. The data bytes without the SW are appended,
				// and the call recurses with SW2 as the next Le. posResponse advances by the data
				// length each round.
				case (byte) 0x61 :
					tracer.debug("internalSendAPDU","T=0 response case xx - more data available");

					// length of buf to store to response
					System.arraycopy(
						getBuf,
						0,
						response,
						posResponse,
						getBuf.length - 2);

					byte[] tmpArray = new byte[2];
					tmpArray[0] = getBuf[getBuf.length - 2];
					tmpArray[1] = getBuf[getBuf.length - 1];

					return receiveData(
						response,
						posResponse + getBuf.length - 2,
						tmpArray,
						cla,
						getBuf[getBuf.length - 1]);

				default :
					// case 4S.1 and 4S.4
					// data field with status code at the end
					tracer.debug("internalSendAPDU", "T=0 response case 4 - other cases ");
			}

			// copy data to response buffer
			System.arraycopy(getBuf, 0, response, posResponse, getBuf.length);
			// The final chunk is copied including its SW, so the returned length covers the data
			// plus two status bytes.
			return posResponse + getBuf.length;
		} else {
			tracer.debug("internalSendAPDU", "T=0 response case 4 others cases (error)");
			System.arraycopy(
				receiveBuf,
				0,
				response,
				posResponse,
				receiveBuf.length);
			return posResponse + receiveBuf.length;
		}
	}


	/**
	 * gets the configuation file
	 * 
	 * @return  The readerConfiguation value
	 * @exception  CardTerminalException  Description of the Exception
	 */
	protected String readConfiguration()
		throws CardTerminalException {

		byte[] version = { 0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x3F, 0x00 };
		byte[] versionDir = { 0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x00, 0x20 };
		byte[] readBinary = { 0x00, (byte) 0xB0, 0x00, 0x00, 0x00 };

		try {

			// The two SELECT commands (3F00, then 0020) must precede READ BINARY; their answers
			// are not checked. These reader-internal commands use 1 as the second transmit
			// argument, while card APDUs use 0.
			protocol_.transmit(
				2,
				1,
				version);
			protocol_.transmit(
				2,
				1,
				versionDir);
			byte[] binVer =
				protocol_.transmit(
					2,
					1,
					readBinary);

			tracer.debug(
				"getFirmwareVersion",
				"readBinary: " + HexString.dump(binVer));

			if (binVer == null) {
				tracer.error(
					"getCardTerminalVersion",
					"no resp from reader");
				throw new CardTerminalException(
					"couldn't get CT version from reader");
			} else { //anwser from reader got
				int i = 0;
				// The answer is scanned as tag-length-value entries, skipping the trailing two SW
				// bytes. Tag 0x01 holds the identification text, whose length byte follows the
				// tag.
				while (i < (binVer.length - 2)) {
					if (binVer[i] == 0x01) {
						byte[] terminalID = new byte[binVer[i + 1]];
						System.arraycopy(binVer, i + 2, terminalID, 0, binVer[i + 1]);
						return  new String(terminalID);
					}else {
						// For any other tag, the index advances past that entry's tag, length and value.
						i += binVer[i + 1] + 2;
					}
				}
			}
		} catch (Exception e) {
			// Any failure, including errors while parsing the answer, is rethrown as
			// CardTerminalException.
			throw new CardTerminalException(e.toString());
		}
		return null;
	}


	/**
	 * Power up the card.
	 * 
	 * @param  slot      the slot to use
	 * @return           the ATR of ICC
	 * @exception  CardTerminalException  thrown, if activation of IC was not
	 *      successful
	 */
	private byte[] powerUpCard(int slot)
		throws CardTerminalException {

		// power-up command with default values
		byte[] powerUpAPDU = new byte[] { 0x20, 0x10, 0x01, 0x01, 0x00 };
		byte[] response = null;
		byte[] atr = null;

		tracer.debug( "powerUpCard", "power-up card");

		// The old ATR is cleared first, so a failed power-up does not leave a stale ATR behind.
		cachedAtr = null;

		try {
			response = protocol_.transmit(
				2,
				1,
				powerUpAPDU);
		} catch (T1Exception pe) {
			throw new CardTerminalException(pe.toString());
		}

		// promote card status
		updateCardStatus(slot);

		if (response != null) {
			// The reader appends two status bytes. An answer of two bytes or fewer carries no ATR
			// and is reported as an error code from its first byte.
			if (response.length > 2) {
				int atrLength = response.length - 2;
				atr = new byte[atrLength];
				System.arraycopy(response, 0, atr, 0, atrLength);
			} else
				throw new CardTerminalException(
					"got errorcode "
						+ HexString.hexify(response[0])
						+ "h from card reader");
		} else
			throw new CardTerminalException("no response from reader");

		//cache ATR immediately
		cachedAtr = atr;

		//get Protocol information
		protocolType = getCardProtocol(atr);

		return atr;
	}


	/**
	 *  this getCardStatus() is using the proprietary command (selrira adaptation)
	 * to get the current card status; stores 0x04 if a card is present
	 * 
	 *@exception  CardTerminalException  Description of the Exception
	 */
	private void updateCardStatus(int slot)
		throws CardTerminalException {

		byte[] getStatusAPDU = { 0x20, 0x13, 0x01, (byte) 0x80, 0x00 };
		byte[] response = null;

		// While closed, no request is sent and response stays null.
		if (!closed) {
			try {
				tracer.debug("getCardStatus", "check reader-state");
				response = protocol_.transmit(
					2,
					1,
					getStatusAPDU);

			} catch (Exception e) {
				throw new CardTerminalException(e.toString());
			}
		}
		// The status byte for a slot sits at index 2 + slot of the answer.
		byte cardIn = response[2 + slot];

		// map any positive status to the card-present flag
		if (cardIn > 0) {
			cardIn = 0x04;
		}

		//lets return the status
		cardStatus = cardIn;
	}


	/**
	 * Is called to derive protocol information from Answer to Reset.
	 * Returns 1 if any TDi byte indicates T=1, else 0.
	 */
	private int getCardProtocol(byte[] pbAtr) {

		tracer.debug("getCardProtocol", "ATR: " + HexString.hexify(pbAtr));
		int protocolType = PROTOCOL_T0;
		// offset 1 is T0. Bits 0x10, 0x20 and 0x40 of each T0/TDi byte flag a following TA, TB and
		// TC, and bit 0x80 flags a following TD.
		int offset = 1;
		int  bMask = 0x10;

		// follow the chain of TDi bytes while the next TD byte is present
		while (offset < pbAtr.length && (pbAtr[offset] & 0x80) != 0)
		{
			byte curByte = pbAtr[offset++];
			// The loop skips the TA/TB/TC bytes that are present, so offset lands on the next TD
			// byte. Each TD byte is then both tested for its protocol and used as the next
			// presence mask.
			for (int i = 0; i < 3; i++)
			{
				if ((bMask & curByte) != 0)
					offset++;
				bMask <<= 1;
			}

			bMask = 0x10;
			// A low nibble of 1 in any TD byte selects T=1. For example, ATR 3B 80 01: T0 = 0x80
			// flags TD1, and TD1 = 0x01 gives T=1.
			if ((pbAtr[offset]&0x0F) == 1)
			{
				protocolType = PROTOCOL_T1;
			}
		}

		tracer.debug("getCardProtocol",  "Protocol T=" + HexString.hexify(protocolType));
		return protocolType;
	}


	/**
	 * Called from parent to get presence information about card in specified
	 * slot. Decides by evaluating slot-status.
	 * 
	 * @param  slot      the slot to use
	 * @return           the card state
	 */
	private int getCachedStatus(int slot) {
		// The slot argument is ignored; the single cached value serves slot 0.
		return cardStatus;
	}


	/**
	 * Returns support information this implementation.
	 * 
	 * @return    this implementation's supports, slots and card-slots
	 */
	public String toString() {
		return super.toString() + "\nCard Terminal version: "+configFile;
	}
}
