/*
 * Drives a single-slot card reader over a serial line, wrapping each reader command in a KaanFrame
 * that the shared SelriraKaanProtocol exchanges with the device. open configures the port, makes
 * the protocol the port's event listener, drains stale input, reads the firmware version and then
 * enrolls the terminal for polling; close undoes these steps in roughly reverse order. poll tracks
 * insertion and removal through a status byte, and getCardID powers the card up once, caching its
 * ATR until the card is removed. APDUs and PIN entry go through the same protocol object, with a
 * command header set on each call, so every reader call needs open to have run first.
 */
package de.selrira.opencard.terminal;

import de.selrira.opencard.terminal.protocol.SelriraKaanProtocol;
import de.selrira.opencard.terminal.protocol.KaanFrame;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.UnsupportedCommOperationException;

import opencard.core.terminal.CHVControl;
import opencard.core.terminal.CardID;
import opencard.core.terminal.CardNotPresentException;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.Pollable;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.terminal.SlotChannel;
import opencard.core.terminal.VerifiedAPDUInterface;
import opencard.core.util.HexString;
import opencard.core.util.Tracer;
import opencard.opt.terminal.protocol.T1Exception;
import opencard.opt.terminal.protocol.T1IOException;
import opencard.opt.terminal.protocol.T1TimeoutException;

public class SelriraKaanCardTerminal extends CardTerminal implements Pollable, VerifiedAPDUInterface {
    private SerialPort serialPort              = null;
    private InputStream inputStream            = null;
    private OutputStream outputStream          = null;
    /**
     * Last card state seen by poll, and only poll writes it; a change between two polls triggers
     * cardInserted or cardRemoved.
     */
    private boolean cardPresent                = false;
    /**
     * True until open succeeds and again after close; poll and updateCardStatus do nothing while
     * it is set.
     */
    private boolean terminalClosed             = true;
	/**
	 * Created in open and null before that, so a reader command issued earlier cannot be sent.
	 */
	public SelriraKaanProtocol protocol_ = null;
	/**
	 * Set by powerUpCard and cleared by poll when the card is removed.
	 */
	private byte[] cachedAtr                   = null; // cached ATR of the inserted card
	/**
	 * Read during open and only shown by toString.
	 */
	private byte[] firmwareVersion;
	private static Tracer tracer               = new Tracer(SelriraKaanCardTerminal.class);


	
	protected SelriraKaanCardTerminal(String name, String type, String address) throws CardTerminalException {
		super(name, type, address);
		// Only slot 0 exists; isCardPresent rejects any other index.
		this.addSlots(1);
	}
	
	/**
	 * @return status of KaaN terminal
	 */
	public byte getStatus() throws T1Exception {
	    tracer.debug("getStatus", "<getStatus>");
		KaanFrame commandFrame = new KaanFrame((byte) 11);
		KaanFrame responseFrame = protocol_.exchangeData(commandFrame);
		tracer.debug("getStatus", "status: " + responseFrame);
		// Returns the byte at index 2 of the raw frame rather than the frame's getStatus();
		// isCardPresent tests bit 0x40 of it.
		return responseFrame.getFrame()[2];
	}

	/**
	 * @return atr
	 */
	public byte[] resetICC() throws T1Exception {
	    tracer.debug("resetICC", "<resetICC>");
		KaanFrame commandFrame = new KaanFrame((byte) 2);
		KaanFrame responseFrame = protocol_.exchangeData(commandFrame);
		// A reset card numbers its T=1 blocks from 0 again, so the protocol's counters start anew.
		protocol_.close();
		// The payload is the card's ATR, which powerUpCard caches and parses.
		return responseFrame.getPayload();
	}

	/**
	 * @return reader status
	 */
	public byte resetCT() throws T1Exception {
	    tracer.debug("resetCT", "<resetCT>");
		KaanFrame commandFrame = new KaanFrame((byte) 1);
		KaanFrame responseFrame = protocol_.exchangeData(commandFrame);
		return responseFrame.getStatus();
	}
	
	/**
	 * @return reader status
	 */
	public byte deactivateICC() throws T1Exception {
	    tracer.debug("deactivateICC", "<deactivateICC>");
		KaanFrame commandFrame = new KaanFrame((byte) 3);
		KaanFrame responseFrame = protocol_.exchangeData(commandFrame);
		return responseFrame.getStatus();
	}

	/**
	 * @param address
	 * @param length
	 * @return contents of storage
	 */
	public byte[] readData(byte[] address, byte length) throws T1Exception {
	    tracer.debug("readData", "<readData>");
		// The payload is the first two address bytes followed by the length, e.g. address {0x01,
		// 0x20} with length 16 gives {0x01, 0x20, 0x10}. Extra address bytes are ignored, and
		// fewer than two throw ArrayIndexOutOfBoundsException.
		byte[] pData = new byte[3];
		pData[0] = address[0];
		pData[1] = address[1];
		pData[2] = length;
		KaanFrame commandFrame = new KaanFrame((byte) 6, pData);
		KaanFrame responseFrame = protocol_.exchangeData(commandFrame);
		return responseFrame.getPayload();
	}

	/**
	 * @return status
	 */
	public byte writeData(byte[] address, byte[] data) throws T1Exception {
	    tracer.debug("writeData", "<writeData>");
		// Two address bytes come before the data, so 5 data bytes make a 7-byte payload.
		byte[] pData = new byte[2 + data.length];
		pData[0] = address[0];
		pData[1] = address[1];
		System.arraycopy(data, 0, pData, 2, data.length);
		KaanFrame commandFrame = new KaanFrame((byte) 7, pData);
		KaanFrame responseFrame = protocol_.exchangeData(commandFrame);
		return responseFrame.getStatus();
	}
	
	/**
	 * transmit bytes to card
	 * @param sendBuffer
	 * @return response data as byte-array
	 */
	public byte[] transparentTransmit(byte[] sendBuffer) throws T1Exception {
	    tracer.debug("transparentTransmit", "<transparentTransmit>");
		KaanFrame commandFrame = new KaanFrame((byte) 8, sendBuffer);
		KaanFrame responseFrame = protocol_.exchangeData(commandFrame);
		return responseFrame.getPayload();
	}
	
	/**
	 * @return firmware version as byte-array
	 */
	private byte[] readFirmwareVersion() throws T1Exception {
	    tracer.debug("getFirmwareVersion", "<getFirmwareVersion>");
		KaanFrame commandFrame = new KaanFrame((byte) 9);
		KaanFrame responseFrame = protocol_.exchangeData(commandFrame);
		return responseFrame.getPayload();
	}
	
	public byte print(byte[] message) throws T1Exception {
		tracer.debug("print", "message: " + HexString.dump(message));
		System.out.println("message: " + HexString.dump(message));
	    // Both PIN-entry methods below call this with a newline after a successful exchange.
	    KaanFrame commandFrame = new KaanFrame((byte) 10, message);
		KaanFrame responseFrame = protocol_.exchangeData(commandFrame);
		return responseFrame.getStatus();
	}
	
	public byte pinVerify(byte cla, byte ins, byte[] password) throws T1Exception{
		// The payload is CLA, INS and then the password bytes, so a 4-byte password gives 6 bytes.
		byte[] data = new byte[password.length+2];
		data[0] = cla;
		data[1] = ins;
		System.arraycopy(password, 0, data, 2,password.length);
		tracer.debug("pinVerify", "cla: " + HexString.hexify(cla) + " ins: " + HexString.hexify(ins));
	    KaanFrame commandFrame = new KaanFrame((byte) 15, data);
		KaanFrame responseFrame = protocol_.exchangeData(commandFrame);
		return responseFrame.getStatus();
	}
		
	public byte pinModify(byte cla, byte ins2, byte ins3, byte[] password) throws T1Exception{
		// Same layout as pinVerify with one more instruction byte: CLA, ins2, ins3, then the
		// password.
		byte[] data = new byte[password.length+3];
		data[0] = cla;
		data[1] = ins2;
		data[2] = ins3;
		System.arraycopy(password, 0, data, 3,password.length);
		tracer.debug("pinModify", "cla: " + HexString.hexify(cla) + " ins: " + HexString.hexify(ins2) + " " + HexString.hexify(ins3));
	    KaanFrame commandFrame = new KaanFrame((byte) 20, data);
		KaanFrame responseFrame = protocol_.exchangeData(commandFrame);
		return responseFrame.getStatus();
	}
	
	public void open() throws CardTerminalException {
		try {
			tracer.info("open", "open terminal: " + getName());
			tracer.debug("open", "opening serial port " + getAddress());
			CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier(getAddress());
			tracer.debug("open", "opening serial port(2) " + getAddress());
			
			// The 5 is the open timeout in milliseconds given to javax.comm. The port is closed
			// and opened again straight away, before any parameters are set.
			serialPort = (SerialPort) portIdentifier.open(getName(), 5);
			
			serialPort.close();
			
			// reopen with new configuration
			serialPort = (SerialPort) portIdentifier.open(getName(), 5);
			tracer.debug("open", "set port to 9600 baud with 8N2");
			this.serialPort.setSerialPortParams(9600,
					SerialPort.DATABITS_8,
					SerialPort.STOPBITS_2,
					SerialPort.PARITY_NONE);
			
			this.serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
			// A read returns as soon as one byte has arrived, or after 5 ms with whatever has
			// arrived by then.
			this.serialPort.enableReceiveThreshold(1);
			this.serialPort.enableReceiveTimeout(5);
			
			// Open the input and output streams for the connection.
			this.outputStream = serialPort.getOutputStream();
			this.inputStream = serialPort.getInputStream();
			tracer.debug("open", "Initiate protocol for reader communication\n" + 
					"host   = 0\n" + 
					"reader = 0");
			// Host and reader addresses are both 0, as traced above; the protocol works on the
			// same streams that are drained below.
			protocol_ = new SelriraKaanProtocol(0, 0, 12000, inputStream, outputStream, this);
			
			try {
				// The protocol object, not this class, receives every serial event enabled below.
				// javax.comm allows one listener per port, which is why TooManyListenersException
				// can occur.
				serialPort.addEventListener(protocol_);
				serialPort.notifyOnDataAvailable(true);
				serialPort.notifyOnBreakInterrupt(true);
				serialPort.notifyOnCarrierDetect(true);
				serialPort.notifyOnCTS(true);
				serialPort.notifyOnDSR(true);
				serialPort.notifyOnFramingError(true);
				serialPort.notifyOnOutputEmpty(true);
				serialPort.notifyOnOverrunError(true);
				serialPort.notifyOnParityError(true);
				serialPort.notifyOnRingIndicator(true);
			} catch (TooManyListenersException e) {
				e.printStackTrace();
				throw new CardTerminalException(e.getMessage());
			}
			
			// Give the protocol up to 1,5 seconds before the first frame is sent.
			try {
				synchronized (this) {
					this.wait(1500);
				}
			} catch (Exception e) {
				// absorb exception
			}
			
			try {
				tracer.debug("open", "flush streams");
				outputStream.flush();
				// Bytes the reader sent while the port was coming up are discarded, so the first
				// frame exchange cannot read them as a reply.
				int available = inputStream.available();
				inputStream.skip(available);
			} catch (IOException e) {
				tracer.debug("open", "reset streams IOException");
				throw new CardTerminalException(e.getMessage());
			}
			
			// The protocol starts only after the streams are drained; the firmware request that
			// follows is the first frame this class exchanges.
			protocol_.open();
			
			// read firmware version
			tracer.debug("open", "get firmware version from reader");
			firmwareVersion = readFirmwareVersion();
			tracer.debug("open", "reader firmware: " + HexString.dump(firmwareVersion));
			
			// add card-reader to polling list
			tracer.debug("open", "add terminal to polling-list");
			// The terminal is registered while terminalClosed is still true, so a poll arriving in
			// between skips it instead of querying the reader.
			CardTerminalRegistry.getRegistry().addPollable(this);
			// This must happen before the status check that follows, because updateCardStatus does
			// nothing while the terminal is marked closed.
			terminalClosed = false;
			
			// check reader state
			updateCardStatus(0);
			
		} catch (NoSuchPortException e) {
			// A failure leaves terminalClosed true; once the port is open, it is closed again.
			tracer.debug("open", "NoSuchPortException");
			throw new CardTerminalException(e.getMessage());
		} catch (PortInUseException e) {
			tracer.debug("open", "PortInUseException");
			throw new CardTerminalException(e.getMessage());
		} catch (UnsupportedCommOperationException e) {
			tracer.debug("open", "UnsupportedCommOperationException");
			// The port was opened but could not be configured, so it is released before
			// rethrowing.
			serialPort.close();
			throw new CardTerminalException(e.getMessage());
		} catch (T1Exception e) {
			tracer.debug("open", "T1Exception closing port");
			serialPort.close();
			// A failing firmware request releases the port and leaves the terminal marked closed.
			terminalClosed = true;
			throw new CardTerminalException(e.getMessage());
		} catch (IOException e) {
			tracer.debug("open", "IOException");
			serialPort.close();
			terminalClosed = true;
			throw new CardTerminalException(e.getMessage());
		}
	}

	public void close() throws CardTerminalException {
		tracer.info("close", "close " + getName());
		// Calling close twice, or on a terminal that was never opened, only writes the trace line.
		if (!terminalClosed) {
	    	tracer.debug("close", "remove terminal from polling list");
			CardTerminalRegistry.getRegistry().removePollable(this);
			// Set before the streams are closed, so a poll running meanwhile finds the terminal
			// closed and sends nothing.
			terminalClosed = true;
			try {
		    	tracer.debug("close", "close communication protocol");
				this.protocol_.close();
		    	tracer.debug("close", "close serial in- and output streams");
				inputStream.close();
				outputStream.close();
		    	tracer.debug("close", "close serial port");
				serialPort.close();
			} catch (IOException e) {
				throw new CardTerminalException(e.toString());
			}
		}
	}
	
	public boolean isCardPresent(int slot) throws CardTerminalException {
		if (slot != 0)
			throw new CardTerminalException("slot ID must be 0");
		// This local shadows the field of the same name, which only poll updates.
		boolean cardPresent = false; // No card in slot
		try {
			byte status = getStatus();
			// Example: status 0x45 has bit 0x40 set and reads as present, while 0x05 reads as
			// empty.
			cardPresent = (status & 0x40) == 0x40; // card present flag
		} catch(T1Exception t) {
			throw new CardTerminalException(t.getMessage());
		}
		tracer.debug("isCardPresent()", "is card present: " + cardPresent);
		return cardPresent;
	}
	
	public CardID getCardID(int slot) throws CardTerminalException {
		CardID ID;
		tracer.info("getCardID", "get the CardID");
		// The reader status is queried on every call before the cache is consulted, so a removed
		// card raises CardNotPresentException even while an ATR is still cached.
		if (isCardPresent(slot)) {
			if (cachedAtr == null) { // no cached ATR - power up the card
				tracer.debug("getCardID", "Cached CardID not available - request ATR from reader.");
				tracer.debug("getCardID", "power up card and get ATR");
				// powerUpCard resets the card and fills cachedAtr, so later calls reuse that ATR
				// without another reset.
				ID = new CardID(this, slot, powerUpCard(slot));
				tracer.debug("getCardID", "return CardID from new ATR: " + ID);
			} else {
				ID = new CardID(this, slot, cachedAtr);
				tracer.debug("getCardID", "return CardID from cached ATR: " + ID);
			}
		} else {
			throw new CardNotPresentException("could not return ATR: no card inserted", this, slot);
		}
		return ID;
	}

	public void poll() throws CardTerminalException {
		if (terminalClosed) {
			// terminal closed - nothing to poll
		} else {
			tracer.debug("poll", "poll " + getName() + "...");
			boolean polledCardPresent = isCardPresent(0); // read card-state from
			// reader
			if (cardPresent != polledCardPresent) {
				cardPresent = polledCardPresent; // card-state changed
				if (cardPresent) {
					tracer.debug("poll", "card inserted");
					cardInserted(0);
				} else {
					tracer.debug("poll", "card removed");
					cardRemoved(0);
					// Clearing the cache makes the next getCardID power up whichever card is
					// inserted next.
					cachedAtr = null;
				}
			}
		}
	}
	
	protected CardID internalReset(int slot, int errorCode) throws CardTerminalException {
		tracer.debug("internalReset", "<internalReset>");
		try {
			// The ATR returned by this reset is discarded. getCardID then answers from cachedAtr
			// when one is held and powers the card up only when none is.
			resetICC();
		} catch (T1Exception t) {
			throw new CardTerminalException(t.getMessage());
		}
		return getCardID(slot);
	}
	
	protected ResponseAPDU internalSendAPDU(int slot, CommandAPDU command, int intendedLength) throws CardTerminalException {
		ResponseAPDU response = null;
		byte[] responseArray;
		tracer.debug("internalSendAPDU", "sending " + command);
		try {
			// Header code 8 is the same reader command transparentTransmit uses. It is set on
			// every call because the PIN methods leave their own header in place.
			protocol_.setHeader(new byte[] { 8 }); // transparent transmit
			responseArray = protocol_.transmit(0, 0, command.getBytes());
			response = new ResponseAPDU(responseArray);
		} catch (T1IOException t) {
            throw new CardTerminalException(t.getMessage());
        } catch (T1TimeoutException t) {
            throw new CardTerminalException(t.getMessage());
        } catch (T1Exception t) {
            throw new CardTerminalException(t.getMessage());
        }
        return response;
	}

	/**
	 * aktiviert Karte und liefert Karten-Chip-ID zurück
	 * @param slotIndex
	 * @return atr
	 * @throws CardTerminalException
	 */
	private byte[] powerUpCard(int slotIndex) throws CardTerminalException {
	    tracer.debug("powerUpCard", "power-up card");
		// Cleared first so that a failed reset leaves no ATR from an earlier card.
		cachedAtr = null;
		byte[] atr = null;
		int protocol;
		try {
			// The status query throws if the reader stops answering, before the card is reset.
			updateCardStatus(slotIndex);
			atr = resetICC();
			cachedAtr = atr; // save a cached CardID
			protocol = getCardProtocol(atr);
			// Tells the protocol object which card protocol the ATR names first.
			protocol_.setSmartCardProtocol(protocol);
		} catch (T1Exception t) {
			throw new CardTerminalException(t.getMessage());
		}

		// T=0 cards need no further setup; for T=1 the IFSD and the protocol selection are sent by
		// transparent transmission.
		if (protocol == protocol_.PROTOCOL_T1) { // T=1 card: set IFSD and select the protocol
			try {
				protocol_.setHeader(new byte[] { 8 }); // transparent transmit
				protocol_.setIFSD();
				protocol_.selectProtocol(protocol_.PROTOCOL_T1);
			} catch (T1Exception t) {
				throw new CardTerminalException(t.getMessage());
			}
		}
		return atr;
	}

	/**
	 * updates state of card-reader
	 * @param slotIndex
	 * @throws CardTerminalException
	 */
	private void updateCardStatus(int slotIndex) throws CardTerminalException {
		// Only whether the reader answers matters: the status byte is discarded, and a failed
		// exchange becomes a CardTerminalException.
		if (terminalClosed) { // terminal is closed do nothing...
		} else { // check reader-state
			tracer.debug("updateCardStatus", "check reader-state");
		    try {
				getStatus();
			} catch (T1Exception t) {
				throw new CardTerminalException(t.getMessage());
			}
		}

	}

	
 	public ResponseAPDU sendVerifiedCommandAPDU(SlotChannel channel, 
 					CommandAPDU command, CHVControl verifyControl) 
 					throws CardTerminalException {
 		tracer.debug("performVerification(CommandAPDU command)", "<start>");
 		byte[] response;
 		ResponseAPDU responseAPDU;		
 		boolean digits;
 		// Only these two encodings are accepted; any other fails before the reader is contacted.
 		if (verifyControl.passwordEncoding().equals("String encoding")){
 			digits = true;
 		} else if (verifyControl.passwordEncoding().equals("Packed BCD")){
 			digits = false;
 		} else{
 			throw new CardTerminalException(
 					"verification type not supported: " + 
 					verifyControl.toString());
 		}
 		
 			
 		// At most 15 input characters are allowed; 16 or more is rejected without touching the
 		// protocol.
 		if (verifyControl.ioControl().maxInputChars() < 16){
 			int oldBWT = protocol_.getBlockWaitingTime();
 			try{
 				// The CHVControl timeout is multiplied by 1000, e.g. 30 gives 30000, and used as
 				// the block waiting time while the PIN is entered.
 				int timeout = verifyControl.ioControl().timeout()*1000;
 				tracer.debug("performVerification(CommandAPDU)", "timeout: " + timeout);
 				protocol_.setBlockWaitingTime(timeout);
 				byte header;
 				// Example: a password offset of 5 gives header 14 under T=1 and 11 otherwise.
 				if (protocol_.protocolType_ == protocol_.PROTOCOL_T1)	
 					header = (byte) (9+verifyControl.passwordOffset());
 				else header = (byte) (6+verifyControl.passwordOffset());
 				//1 Byte is needed for T=0, so its 6 instead of 9
 				protocol_.setHeader(new byte[] 
 				                    { 15, 0x01, header }); // verify password
 				// Reader command 15 in the header is the same code pinVerify sends; the whole
 				// command APDU is passed along with it.
 				response = protocol_.transmit(0, 0, command.getBytes());
 				// The old block waiting time is restored here, and after an exception below.
 				protocol_.setBlockWaitingTime(oldBWT);
 				responseAPDU = new ResponseAPDU(response);
 				// The newline is sent to the reader's print command only after a successful
 				// exchange.
 				print("\n".getBytes());
 				return responseAPDU;
 			} catch (T1IOException t) {
 				throw new CardTerminalException(t.getMessage());
 			} catch (T1TimeoutException t){
 				throw new CardTerminalException(t.getMessage());
 			} catch (T1Exception t) {
 				throw new CardTerminalException(t.getMessage());
 			} finally {
 				protocol_.setBlockWaitingTime(oldBWT);
 			}
 		} else {
 		throw new CardTerminalException(
 		    "maxInputChars is greater than allowed: "
 		    + verifyControl.ioControl().maxInputChars());
 		}
 	}

 	/**
 	 * Mirrors sendVerifiedCommandAPDU but uses reader command 20, the code pinModify sends, and
 	 * adds the old password length as a fourth header byte; channel is not read.
 	 */
 	public ResponseAPDU sendVerifiedChangePINCommandAPDU(SlotChannel channel, 
 			CommandAPDU command, CHVControl changeControl, byte oldPassWordLen) 
 			throws CardTerminalException {
 			tracer.debug("sendVerifiedCahngePINCommandAPDU", "command: " +
 			HexString.hexify(	command.getBytes()));
 			byte[] response;
 			ResponseAPDU responseAPDU;	
 			
 			boolean digits;
 			if (changeControl.passwordEncoding().equals("String encoding")){
 				digits = true;
 			} else if (changeControl.passwordEncoding().equals("Packed BCD")){
 				digits = false;
 			} else{
 				throw new CardTerminalException(
 						"verification type not supported: " + 
 						changeControl.toString());
 			}		
 			if (changeControl.ioControl().maxInputChars() < 16){
 				int oldBWT = protocol_.getBlockWaitingTime();
 				try{
 					int timeout = changeControl.ioControl().timeout()*1000;
 					tracer.debug("performVerification(CommandAPDU)", "timeout: " +
 							timeout);
 					
 					protocol_.setBlockWaitingTime(timeout);
 					
 					byte header;
 					// Same offsets as verification: an offset of 2 gives 11 under T=1 and 8
 					// otherwise.
 					if (protocol_.protocolType_ == protocol_.PROTOCOL_T1)	
 							header = (byte)(9+changeControl.passwordOffset());
 					else
 						header = (byte)(6+changeControl.passwordOffset());
 					//1 Byte is needed for T=0, so its 6 instead of 9
 					protocol_.setHeader(new byte[] 
 					               { 20, 0x01, header, oldPassWordLen }); // change password
 					response = protocol_.transmit(0, 0, command.getBytes());
 					// As with verification, the block waiting time is restored here and after an
 					// exception.
 					protocol_.setBlockWaitingTime(oldBWT);
 					responseAPDU = new ResponseAPDU(response);
 					print("\n".getBytes());
 					return responseAPDU;
 				} catch (T1IOException t) {
 					throw new CardTerminalException(t.getMessage());
 				} catch (T1TimeoutException t){
 					throw new CardTerminalException(t.getMessage());
 				} catch (T1Exception t) {
 					throw new CardTerminalException(t.getMessage());
 				} finally {
 					protocol_.setBlockWaitingTime(oldBWT);
 				}
 			} else {
 			throw new CardTerminalException(
 			    "maxInputChars is greater than allowed: "
 			    + changeControl.ioControl().maxInputChars());
 			}
 	}


	
	/**
	 * @param atr
	 * @return card protocol taken from the ATR (0 = T=0, 1 = T=1)
	 * @throws CardTerminalException
	 */
	private int getCardProtocol(byte[] atr) throws CardTerminalException {
		int protocol = 0; // Default-Protokoll = T=0
		int defaultProtocol = 0; // the first protocol offered (TD1), T=0 without TD1
		int protT1occurenceCount = 0;
		
		tracer.debug("getCardProtocol", "ATR: " + HexString.hexify(atr));
		
		int internalState = 1; // = 1 no additional bytes in the atr, = 2 last atr-byte of
		// the global interface bytes, > 2 atr-byte number of each additional interface-byte-block
		int i = 2; // start with the atr-byte after the T0-byte;
		// atr[0] is the initial byte and is skipped. In T0, bits 0x10, 0x20, 0x40 and 0x80 mark
		// TA, TB, TC and TD as present.
		int T0 = atr[1] & 0xff; // unsigned
		
		// Each TD byte supplies the next presence nibble and a protocol number. The protocol
		// reported is TD1's low nibble, the card's default, and 0 when there is no TD; later TDs
		// (a second protocol, or T=15 for global bytes) only tell what their interface bytes are for.
		while ((T0 & 0xf0) != 0) {
			tracer.debug("getCardProtocol", "internalState: " + internalState + " protocol: " + protocol +
					" protT1occurenceCount: " + protT1occurenceCount);
			// i advances by one for each byte the nibble marks present, so it points at the next
			// interface byte every time.
			if ((T0 & 0x10) != 0) { // TA
				if (internalState == 1) {
					// no additional bytes in the atr
				} else if (internalState == 2) {
					// last atr-byte of the global interface bytes
				} else if (internalState > 2 && protocol == 1) {
					// IFSC is only traced, never stored or returned.
					int IFSC = atr[i];
					IFSC = 0xff & IFSC; // unsigned
					tracer.debug("getCardProtocol", "T=1 protocol: IFSC found: " + IFSC);
				}
				i = i + 1;
			}
			if ((T0 & 0x20) != 0) { // TB
				if (internalState == 1) {
					// no additional bytes in the atr
				} else if (internalState == 2) {
					// last atr-byte of the global interface bytes
				} else if (internalState > 2 && protocol == 1 && protT1occurenceCount == 1) {
					// Checked only in the group after the first TD that names T=1. BWI is the high
					// nibble, e.g. 0x45 gives 4, and a value above 9 rejects the ATR.
					int BWI = 0xf & (atr[i]>>4);
					if (BWI > 9) throw new CardTerminalException("Invalid ATR format - BWI > 9");
				}
				i = i + 1;
			}
			if ((T0 & 0x40) != 0) { // TC
				// TC bytes are skipped without being read.
				i = i + 1;
			}
			if ((T0 & 0x80) != 0) { // TD
				T0 = atr[i]; // get next T0-byte (TD)
				protocol = 0xf & T0; // set protocol according to the protocol value provided in the ATR
				// Example: with T0 0x80 followed by 0x01, TD1 sits at index 2 and its low nibble 1
				// becomes defaultProtocol; its high nibble 0 then ends the loop, so 1 is returned.
				if (internalState == 1) defaultProtocol = protocol;
				if (protocol == 1) {
					protT1occurenceCount ++; // number of T=1
				}
				i = i + 1;
			} else { // no TD present
				// Without a TD no further group of interface bytes follows.
				break;
			}
			internalState = internalState + 1;
		}
		return defaultProtocol;
	}

	public String toString() {
		// Appends the firmware bytes read during open.
		return (super.toString() + "\nfirmware version: " + HexString.dump(firmwareVersion));
	}
}
