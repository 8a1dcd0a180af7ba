/*
 * Drives a serial-attached card terminal in which every command, and each T=1 block, goes out
 * wrapped in a terminal frame and comes back as one. serialEvent runs on the port's event thread
 * and appends incoming bytes to receiveBuffer, advancing rxCount. exchangeData clears rxCount,
 * writes a frame, and spins until the buffer holds a complete frame or the block waiting time in
 * milliseconds passes. transmit either splits T=1 data into I-blocks, which internalTransmit sends
 * and answers, or sends T=0 APDUs and follows up 6C, 61 and 90 00 status words.
 * setSmartCardProtocol picks which of these branches transmit takes.
 */
package de.selrira.opencard.terminal.protocol;

import de.selrira.opencard.terminal.SelriraKaanCardTerminal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;

import opencard.core.util.HexString;
import opencard.core.util.Tracer;
import opencard.opt.terminal.protocol.T1Block;
import opencard.opt.terminal.protocol.T1BlockEDCErrorException;
import opencard.opt.terminal.protocol.T1BlockFactory;
import opencard.opt.terminal.protocol.T1BlockLengthException;
import opencard.opt.terminal.protocol.T1Exception;
import opencard.opt.terminal.protocol.T1IOException;
import opencard.opt.terminal.protocol.T1Protocol;
import opencard.opt.terminal.protocol.T1TimeoutException;
import opencard.opt.terminal.protocol.T1UnknownBlockException;

/**
 * Class SelriraKaanProtocol - for ISO 7816-3 protocol T0 and T1

 */
public class SelriraKaanProtocol extends T1Protocol implements
		SerialPortEventListener {

	private static Tracer logger = new Tracer(SelriraKaanProtocol.class);

	// intermediate byte array serving a fifo for incoming bytes
	private volatile int rxCount = 0;

	/**
	 * Filled only by serialEvent, starting at index rxCount; 300 bytes hold the largest frame,
	 * which is 255 body bytes plus 3.
	 */
	private byte[] receiveBuffer = new byte[300];

	// stream between reader and terminal
	private InputStream input;

    private OutputStream output;

	/**
	 * These are instance constants, compared with protocolType_ by transmit and
	 * setSmartCardProtocol.
	 */
	public final byte PROTOCOL_T0 = 0;

	public final byte PROTOCOL_T1 = 1;

	/** Actual Information Field Size the terminal is using. */
	protected int ifscCurrent = 32;

	/** Information Field size the terminal is set to. */
	protected int ifscSetting = 32;

	/**
	 * The block size offered to the card by setIFSD, and the upper limit for ifscCurrent.
	 */
	protected int ifsd = 254;

	// array for saving the sent I-Blocks
	private T1Block sentBlocks[] = new T1Block[2];

    /**
     * chaining is true while the I-block being sent is not the last of its chain, and moreData is
     * true while the card's answer has more blocks to come; internalTransmit reads both to decide
     * how to answer an R-block.
     */
    boolean chaining = false;
    boolean moreData = false;

    /** the header of the frame */
	private byte[] header = {(byte)0x08};

	/**
	 * Defaults to 0, so transmit takes the T=0 branch until setSmartCardProtocol is called.
	 */
	public int protocolType_;

	/**
	 * Being static, this lock is shared by every instance, while busy belongs to a single
	 * instance.
	 */
	private static Object lock = new Object();

	/**
	 * Set while exchangeData owns the line, and cleared on each of its exits: a timeout, a parsed
	 * or failed reply, or a write failure.
	 */
	private boolean busy = false;

	/**
	 * Addresses and block waiting time go to the T=1 base class; rd and wrt are the port streams
	 * that serialEvent reads from and exchangeData writes to.
	 */
	public SelriraKaanProtocol(int sourceAddress, int destinationAddress,
			int blockWaitingTime, InputStream rd, OutputStream wrt,
			SelriraKaanCardTerminal t) {
		super(sourceAddress, destinationAddress, blockWaitingTime);
		input = rd;
		output = wrt;
	}

    public void setIFSC( int ifs )
    {
        ifscSetting = ifs;

        // The smaller of the two is used: ifs 254 with ifsd 254 gives 254, and ifs 32 gives 32.
        ifscCurrent = ifscSetting < ifsd ? ifscSetting : ifsd;

        logger.debug("setIFSC", "setting IFS to " + ifscCurrent);
    }


    /**
     * Resets the terminal and then sets its timeout; the status returned by the timeout command is
     * only logged.
     */
    public void open() throws T1Exception {
    			
		this.sendReset();
		byte status = setTimeout(0x011C);
		logger.debug("initProtocol", "setTimeout: status " + HexString.hexify(status));
    	
	}


    public byte selectProtocol(byte protocol) throws T1Exception {
		
    	logger.debug("selectProtocol", "<selectProtocol>");
    	
		// Command 0x05 carries one byte naming the protocol, and the reply's last body byte is
		// returned as the status.
		KaanFrame selectProtocolFrame = new KaanFrame((byte) 0x05, new byte[] {protocol});
		return exchangeData(selectProtocolFrame).getStatus();
	}

	/**
	 * set the timeout in the CT
	 * @param statusAndTimeout the timeout value sent to the CT
	 * @return the status byte of the CT's response
	 * @throws T1Exception
	 */
	private byte setTimeout(int statusAndTimeout) throws T1Exception {
		
	    logger.debug("setTimeout", "timeout: " + statusAndTimeout);
		
		byte[] payload = new byte[2];
		// High byte first, so 0x011C goes out as {0x01, 0x1C} in a command 0x04 frame.
		payload[0] = (byte) (statusAndTimeout >>> 8);
		payload[1] = (byte) statusAndTimeout;

		KaanFrame setTimeoutFrame = new KaanFrame((byte) 0x04, payload);
		return exchangeData(setTimeoutFrame).getStatus();
	}

	/**
	 * send the reset-command to the CT
	 * @throws T1Exception 
	 */
	private synchronized void sendReset() throws T1Exception {
		
		logger.debug("initProtocol", "<initProtocol>");
		
		// Command 0x01 with an empty body gives the bytes {0x01, 0x00, 0x01}; the checksum is 0x01
		// ^ 0x00.
		KaanFrame resetFrame = new KaanFrame((byte) 0x01);
		
		try {
			logger.debug("initProtocol", "send resetBlock");
			
			// send the reset-frame
			this.output.write(resetFrame.getFrame());
	
			// With a waiting time of 1000 ms the loop below throws after about 1000 ms, while with
			// 2000 ms it ends after 1500 ms.
			long endTime_ = System.currentTimeMillis() + getBlockWaitingTime();
			rxCount = 0;
			// busy wait 1500 ms, bounded by the block waiting time
			long currentTime = System.currentTimeMillis();
			long endTime = currentTime + 1500;

			while ( currentTime < endTime) {
				if (currentTime > endTime_) {
					throw new T1TimeoutException("SelriraKaanProtocol.exchangeData: timeout reached.");
				}
				currentTime = System.currentTimeMillis();
			}
			
			// The second reset goes through exchangeData with a 3000 ms wait, and the previous
			// value is restored afterwards, also when that exchange throws.
			int bwt = getBlockWaitingTime();
			setBlockWaitingTime( 3000 );
			try {
				// exchangeData clears rxCount before it writes, so any reply to the first reset
				// that arrived during the wait is discarded, and only the answer to this second
				// reset is awaited.
				exchangeData(resetFrame);
			} finally {
				setBlockWaitingTime( bwt );
			}
		} catch (IOException e) {
			throw new T1Exception(e.getMessage());
		}
		
	}
	
	/**
	 * Sends ifsd to the card as an IFS request and stores the size carried by the card's IFS
	 * response.
	 */
	public void setIFSD() throws T1Exception{

		// send T=1 IFS_request
		logger.debug("setIFSD", "trying to set IFSD to: " + HexString.hexify((byte) ifsd));

		// An S-block with control bits 0x01 carrying ifsd as its single data byte; the answer is
		// expected with control bits 0x21.
		T1Block ifsRequest = T1BlockFactory.createSBlock(0, 0, 0x01, 0x01,
				new byte[] { (byte) ifsd });
		T1Block ret = null;
		// Up to three attempts. An exception, or an answer without the expected control bits and
		// length, only moves on to the next attempt, and after the third attempt the method
		// throws.
		for (int n = 0; n < 3; n++) {
			try {
				ret = internalTransmit(0x05, ifsRequest);
				if (ret.getControlBits() == 0x21) {
					if (ret.getLEN() == 0x01) {
						// Rebuilds the unsigned byte from its low seven bits plus 128 for the top
						// bit, so 0xFE gives 126 + 128 = 254.
						ifsd = ret.getDATA()[0] & 0x7F;
						if ( (ret.getDATA()[0] & 0x80) == 0x80) ifsd+=128;
						
						logger.debug("setIFSD", "IFSD set to " + ifsd
								+ " bytes length !");
						return;
					} else {
						logger.error("setIFSD", "IFSD response error");
					}
				}
			} catch (Exception ex) {
				logger.critical("setIFSD", "Reader initialization failed.");
			}
		}
		throw new T1Exception("no correct answer on set IFSD request - protocol init failed!");
	}

	/**
	 * Sends a CardTerminal command via the output stream and returns the
	 * CardTerminal's response.
	 * @throws T1UnknownBlockException
	 * 
	 * @precondition block != null
	 */

	public synchronized KaanFrame exchangeData(KaanFrame sendBlock) throws T1TimeoutException, T1UnknownBlockException {
		if (sendBlock == null) {
			throw new T1UnknownBlockException(
					"exchangeData: sendBlock is null !");
		}

		KaanFrame recvBlock = null;
		logger.debug("exchangeData", "sendBlock: " + traced(sendBlock));

		try {
			// Polls every 100 ms while another exchange owns the line; the method is synchronized,
			// so two threads of one terminal never both get past it.
			while (busy == true) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					logger.debug("exchangeData", "InterruptedException");
				}
			}

			long endTime_;
			synchronized (lock) {
				busy = true;

				// Clearing rxCount before the write makes the answer start at index 0 and drops
				// leftovers from earlier traffic.
				rxCount = 0;
				logger.debug("exchangeData", "sendBlock: really sending: " + traced(sendBlock));
				this.output.write(sendBlock.getFrame());
				
				int bwt = this.getBlockWaitingTime();
				// The deadline in ms counts from after the write; the loop below spins without
				// sleeping until the deadline passes.
				endTime_ = System.currentTimeMillis() + bwt;
			}

			// isComplete reads the length byte at index 1 and waits for that many body bytes plus
			// 3.
			while (!KaanFrame.isComplete(receiveBuffer, rxCount)) {
				if (System.currentTimeMillis() > endTime_) {
					synchronized (lock) {
						busy=false;
					}
					throw new T1TimeoutException("SelriraKaanProtocol.exchangeData: timeout reached.");
				}
			}

			// Exactly rxCount bytes are copied. The frame constructor keeps only the declared
			// length and checks the checksum, and busy is cleared even when that check throws.
			byte[] receiveBlock = new byte[rxCount];
			System.arraycopy(receiveBuffer, 0, receiveBlock, 0, rxCount);

			try {
				recvBlock = new KaanFrame( receiveBlock );
			} finally {
				synchronized( lock ) {
					busy = false;
				}
			}

		} catch (IOException e) {
			// A write failure clears busy and reaches the caller as a T1UnknownBlockException
			// carrying the stream's message.
			synchronized (lock) {
				busy = false;
			}
			logger.debug("exchangeData", "IOException " + e.getMessage());
			throw new T1UnknownBlockException("SelriraKaanProtocol.exchangeData: " + e.getMessage());
		} 

		logger.debug("exchangeData", "receiveBlock:\n"
					+ HexString.dump(recvBlock.getFrame()));

		return recvBlock;
	}

	/** The frame as traced: the PIN commands 15 and 20 without their data, which may hold a PIN. */
	private static String traced(KaanFrame frame) {
		byte command = frame.getFrame()[0];
		return command == 15 || command == 20 ? "PIN command " + command : frame.toString();
	}

	/**
	 * Exchanges data through the card terminal using ISO 7816-3 protocol T=1 or T=0.
	 */
	public synchronized byte[] transmit( int source, int destination, byte[] sendData )
			throws T1IOException, T1TimeoutException, T1Exception {
		
		// ----------------------------------------------------------------------
		// T=1
		// ----------------------------------------------------------------------
		if (protocolType_ == PROTOCOL_T1) {
			
			// T=1 data is cut into pieces of at most ifscCurrent bytes: 70 bytes with ifscCurrent
			// 32 become I-blocks of 32, 32 and 6, and the first two carry the chaining bit.
			int bytesLeft = sendData.length;
			int count = 1;
			T1Block block = null;

			while (bytesLeft > 0) {
				int blockLen;
				if (bytesLeft > ifscCurrent) {
					blockLen = ifscCurrent;
					logger.debug("transmit", "chaining Block No. " + count++);
					chaining = true;
				} else {
					blockLen = bytesLeft;
					chaining = false;
				}

				byte[] tmpData = new byte[blockLen];

				// The offset sendData.length - bytesLeft is where the unsent part begins.
				System.arraycopy(sendData, sendData.length - bytesLeft, tmpData, 0,
						blockLen);
				
				bytesLeft = bytesLeft - blockLen;

				logger.debug("transmit", "bytesLeft: " + bytesLeft + " chaining_: "
						+ chaining);

				T1Block tmpBlock;
				tmpBlock = T1BlockFactory.createIBlock(source, destination, 0x01,
						getSendSequenceCounter(), chaining, tmpData);

				// Blocks are stored by send sequence number modulo 2, so an R-block asking for
				// that number can have the same block sent again.
				sentBlocks[getSendSequenceCounter() % 2] = tmpBlock;
				
				block = internalTransmit(0x05, tmpBlock);
				
				// Only I-blocks advance the send sequence counter.
				if (tmpBlock.getBlockType() == 0) {
					incSendSequenceCounter();
				}
			}
			
			// block holds the answer to the last piece only.
			byte[] result = block.getDATA();
			byte pcb = block.getPCB();

			// if bit 6 is set the CT will be instructed to send the next block
			if ((pcb & 0x20) != 0)
				moreData = true;

			// Each pass acknowledges the card's latest I-block with an R-block and appends the
			// data of the block that comes back, until a block arrives without bit 0x20.
			while (true == moreData) {

				byte swappedRSN;

				// Bit 6 of an I-block PCB is its send sequence number, and the R-block asks for
				// the other number: a received 1 asks for 0, and a received 0 asks for 1.
				if ((pcb >> 6) == 0x01) {
					swappedRSN = 0x00;
				} else {
					swappedRSN = 0x01;
				}

				T1Block rrBlock = T1BlockFactory.createRBlock(source, destination,
						0x01, swappedRSN, 0x00);

				T1Block recvBlock = internalTransmit(0x05, rrBlock);

				byte[] data = recvBlock.getDATA();

				byte[] temp = new byte[result.length + data.length];
				System.arraycopy(result, 0, temp, 0, result.length);
				System.arraycopy(data, 0, temp, result.length, data.length);

				result = temp;
				pcb = recvBlock.getPCB();

				if ((pcb & 0x20) == 0)
					moreData = false;
			}

			return result;
		} else {
			
		// ----------------------------------------------------------------------
		// T=0
		// ----------------------------------------------------------------------
			
			
			KaanFrame send;
			byte[] recvData = null;
			byte[] response = null;
			KaanFrame recv;

			int requestedLength = 0;

			// T=0 case 1: a bare 4-byte header gets P3 = 0 appended and is sent in a command 0x08
			// frame.
			if (sendData.length == 4) { // case 1
				logger.debug("transmit", "T=0 case 1 ");

				byte[] data = new byte[5];
				System.arraycopy(sendData, 0, data, 0, 4);
				data[4] = (byte) 0;

				send = new KaanFrame((byte) 0x08, data);
				recvData = exchangeData(send).getPayload();

				if (recvData == null)
					throw new T1Exception("Protocol T=0: no response");

				response = recvData;

			} else if (sendData.length == 5) { // case 2
				logger.debug("transmit", "T=0 case 2 ");
				byte[] data = sendData;
				
				send = new KaanFrame((byte) 0x08, data);
				recvData = exchangeData( send ).getPayload();
				
				if (recvData == null)
					throw new T1Exception("Protocol T=0: no response from reader");

				// SW1 sits second to last in the payload and SW2 last.
				switch (recvData[recvData.length - 2]) {
				case 0x67: // case 2S2
					logger.debug("transmit",
							"T=0 response case 2S.2 (Le rejected definitely)");
					break;
				case 0x6C: // case 2S3
				{
					logger
							.debug("transmit",
									"T=0 response case 2S.3 (Le rejected, La indicated in SW2)");
					// Le 0x00 means 256. With Le 0x08 answered by 6C 10, the command is resent
					// with Le 0x10 and 16 bytes come back, of which only the first 8 plus SW1 SW2
					// are kept. With Le 0x00 the 16 bytes are not over 256, so the reply is kept
					// whole.
					requestedLength = (data[4] == 0x00) ? 0x100 : data[4] & 0xff;
					data[4] = recvData[recvData.length - 1];
					send = new KaanFrame((byte) 0x08, data);
					recvData = exchangeData(send).getPayload();
					if (recvData == null)
						throw new T1Exception("Protocol T=0: no response from reader");

					if (recvData.length - 2 > requestedLength) {
						byte[] temp = new byte[requestedLength + 2];
						System.arraycopy(recvData, 0, temp, 0, requestedLength);
						System.arraycopy(recvData, recvData.length - 2, temp,
								requestedLength, 2);
						response = temp;
					} else {
						response = recvData;
					}
				}
					break;
				default:
					logger.debug("transmit",
							"T=0 response cases 2S.1 and 2S.4 ");
					response = recvData;
					break;
				}
			} else {
				// Byte 4 is Lc. If the header plus Lc bytes make up the whole command it is case
				// 3; anything longer is case 4 with a trailing Le. For example, 00 A4 04 00 02 3F
				// 00 00 has Lc 2, and 7 is less than 8, so it is case 4.
				if (((sendData[4] & 0xff) + 5) == sendData.length) {
					logger.debug("transmit", "T=0 case 3"); // case 3

				} else {
					logger.debug("transmit", "T=0 case 4");
				}
				// Only the header and the Lc data bytes are sent, wrapped with this.header, so a
				// case 4 Le never reaches the card in this first exchange.
				int length = (sendData[4] & 0xff) + 5;
				byte[] data = new byte[length];
				System.arraycopy(sendData, 0, data, 0, length);
				
				recv = exchangeData(new KaanFrame(this.header, data) );
				recvData = recv.getPayload();
				
				if (recvData == null) {
					throw new T1Exception("Protocol T=0: no response");
				}
	
				if (((sendData[4] & 0xff) + 5) == sendData.length) { // case 3
					response = recvData;
				} else if (((recvData[recvData.length - 2] == (byte) 0x90) && (recvData[recvData.length - 1] == 0x00))
						|| (recvData[recvData.length - 2] == 0x61)) {
					logger.debug("transmit", "T=0 response cases 4S.2 or 4S.3");
					// GET RESPONSE takes the class byte from the command, INS 0xC0 and P1 P2 zero.
					// Its Le is SW2 after 61 xx, or the command's own trailing Le after 90 00.
					byte[] getResponse = new byte[5];
					getResponse[0] = sendData[0];
					getResponse[1] = (byte) 0xC0;
					getResponse[2] = (byte) 0x00;
					getResponse[3] = (byte) 0x00;
					// if it's an 61 response, then send with
					// DA of returned data
					if (recvData[recvData.length - 2] == (byte) 0x61) {
						getResponse[4] = recvData[recvData.length - 1];
						
					} else { // it's a 90 00 response, then send
								// DA of SEND data
						getResponse[4] = sendData[sendData.length - 1];
					}
					recv = exchangeData(new KaanFrame(this.header, getResponse) );
					recvData = recv.getPayload();
					if (recvData == null) {
						throw new T1Exception("Protocol T=0: no response");
					}
	
					switch (recvData[recvData.length - 2]) {
					case 0x67: // case 2S2
						logger.debug(
								"transmit",
										"T=0 response case 2S.2 (Le rejected definitely)");
						break;
					case 0x6C: // case 2S3
					{
						logger
								.debug("transmit",
										"T=0 response case 2S.3 (Le rejected, La " +
										"" + "indicated in SW2)");
						// The 6C handling here works the same way as in case 2: 0x00 means 256,
						// the GET RESPONSE is repeated with Le taken from SW2, and data beyond the
						// first request is cut while SW1 SW2 are kept.
						requestedLength = (getResponse[4] == 0x00) ? 0x100
								: getResponse[4] & 0xff;
						getResponse[4] = recvData[recvData.length - 1];
						send = new KaanFrame( (byte) 0x08,
								getResponse);
						recvData = exchangeData(send).getPayload();

						if (recvData == null) {
							throw new T1Exception("Protocol T=0: no response from reader");
						}
						// A reply with fewer bytes than requested is returned as it is; for
						// example, a request for 256 answered by 6C 10 returns 16 bytes, which are
						// kept whole.
						if (recvData.length - 2 < requestedLength) {
							response = recvData;
							break;
						}
						byte[] temp = new byte[requestedLength + 2];
						System.arraycopy(recvData, 0, temp, 0, requestedLength);
						System.arraycopy(recvData, recvData.length - 2, temp, requestedLength, 2);
						response = temp;
					}
						break;
					default:
						logger
								.debug("transmit",
												"T=0 response case 2 other cases ");
						response = recvData;
						break;
					}
				} else {
					logger.debug("transmit",
									"T=0 response case 4 others cases");
					response = recvData;
				}

			}
			if (response == null) {
				throw new T1Exception("Protocol T=0: no response from reader");
			}
	
			return response;
			
		}
	}

	/**
	 * internal method for sending T1-Blocks
	 * 
	 * @param retries
	 * @param sendBlock
	 * @return received T1-Block
	 */
	protected synchronized T1Block internalTransmit(int retries, T1Block sendBlock)
			throws T1Exception {

		T1Block recvBlock = null;
		logger.debug("internalTransmit", "<internalTransmit>");

		// The WTX, R-block and EDC-error paths below pass retries - 1, so starting from 5 these
		// paths end here on the sixth nested call.
		if (retries == 0) {
			throw new T1Exception(
					"internalTransmit: to many retries - transfer aborted");
		}

		try {
			// send and receive the data
			recvBlock = exchangeData(sendBlock);

			// A reply that fails its EDC is answered with an R-block naming the receive sequence
			// number, which asks for that block again.
			while ((recvBlock == null) || !recvBlock.checkEDC()) {
				sendBlock = T1BlockFactory.createRBlock(0x00,
						0x00, 0x01, getRecvSequenceCounter(),
						0x00);
				recvBlock = exchangeData(sendBlock);
			}

			// The block type is the PCB's top two bits: 0x00 for an I-block, 0x80 for an R-block
			// and 0xC0 for an S-block.
			switch (recvBlock.getBlockType()) {
			case 0x00: // I-Block
				logger.debug("internalTransmit", "received IBlock");
				// Each I-block received advances the receive sequence counter that the R-blocks in
				// this method name.
				incRecvSequenceCounter();
				break;

			case 0xC0: // S-Block
				logger.debug("internalTransmit", "received SBlock");

				// WTX
				if (recvBlock.getControlBits() == 0x03) {
					// A WTX request is answered with control bits 0x23, echoing the card's data,
					// and the reply to that answer becomes this method's result.
					T1Block wtxResponse = T1BlockFactory.createSBlock(
							sendBlock.getSourceAddress(), sendBlock
									.getDestinationAddress(), 0x01,
							0x20 | 0x03, recvBlock.getDATA());

					logger.debug("internalTransmit", "sending wtxResponse");
					recvBlock = internalTransmit(retries - 1, wtxResponse);
				} else if (sendBlock.getBlockType() == 0xC0
						&& sendBlock.getControlBits() == 0x00
						&& recvBlock.getControlBits() == 0x20) {
					// A resynch request, sent as an S-block with control bits 0x00 and answered
					// with 0x20, ends the exchange with that answer.
					break;
				} else {
					if (recvBlock.getControlBits() == 0x01) {
						logger.debug("internalTransmit", "received IFS request");
						// The card's proposed size is echoed back in an IFS response with the same
						// retry count, and ifscCurrent changes only after that exchange, capped by
						// ifsd.
						T1Block ifsRequest = recvBlock;
						T1Block ifsResp = T1BlockFactory.createSBlock(sendBlock
								.getSourceAddress(), sendBlock
								.getDestinationAddress(), 0x01,
								0x20 | 0x01, ifsRequest.getDATA());
						recvBlock = internalTransmit(retries, ifsResp);
						setIFSC(ifsRequest.getDATA()[0] & 0xff);
					}
				}
				break;

			case 0x80: // R-Block
				// With moreData set, an R-block naming sequence 1 is sent. Otherwise, outside
				// chaining, the stored I-block with the requested number is sent again; a request
				// for 1 takes sentBlocks[1]. During chaining the R-block is the card's
				// acknowledgement and is returned as it is.
				logger.debug("internalTransmit", "received RBlock");

				if (moreData)
					recvBlock = internalTransmit( retries - 1,
													T1BlockFactory.createRBlock(
														0x00, 
														0x00, 
														0x01, 
														0x01, 
														0x00));
				else {
					if (!chaining) {
						recvBlock = internalTransmit( retries - 1,
													  sentBlocks[recvBlock.getRequestedSequenceNumber() % 2]);
					} 
					else
					{
						recvBlock.getPCB();
					}
				}
				break;
			default:
			}
		} catch (T1UnknownBlockException ex) {
			logger.critical("internalTransmit", "T1UnknownBlockException");
			throw ex;
		} catch (T1BlockEDCErrorException ex) {
			logger.critical("internalTransmit", "T1BlockEDCErrorException");

			// On an EDC error an R-block carrying an error bit is sent; it takes no send sequence
			// number, so the counter and the stored I-blocks stay as they are.
			sendBlock = T1BlockFactory.createRBlock(0x00, 0x00,
					0x01, getRecvSequenceCounter(), 0x01);

			// Each retry here uses one fewer attempt, so five EDC errors in a row from a start of
			// 5 end in the too-many-retries exception.
			recvBlock = internalTransmit(retries - 1, sendBlock);
		} 

		return recvBlock;
	}

	/**
	 * header[0] becomes the frame's command byte, and any further bytes go in front of the data;
	 * the default {0x08} adds none.
	 */
	public void setHeader(byte[] header) {
		this.header = header;
	}

	
	public void setSmartCardProtocol( int protocolType ) throws T1Exception {
		logger.debug("setSmartCardProtocol", "Protocol T=" + protocolType);
        // Only 0 and 1 are accepted; any other value leaves protocolType_ as it was.
        if( (protocolType != PROTOCOL_T0)
          && (protocolType != PROTOCOL_T1) )
            throw new T1Exception("wrong protocol - protocol must be PROTOCOL_T0 or PROTOCOL_T1");

        this.protocolType_ = protocolType;
    }

	/**
	 * wraps the T=1 block into a terminal frame, sends it and returns the
	 * T=1 block contained in the terminal's response
	 * 
	 * @return the received T=1 block
	 */
	protected synchronized T1Block exchangeData(T1Block block) throws T1TimeoutException,
			T1BlockLengthException, T1UnknownBlockException,
			T1BlockEDCErrorException {

		// getPayload drops the reply's command byte, length byte, last body byte and checksum, and
		// the remaining bytes are parsed as a T=1 block.
		KaanFrame result = exchangeData(new KaanFrame(this.header, block.getBlock()));

		return new T1Block(result.getPayload(), 0x01);
	}
	
	public void serialEvent( SerialPortEvent event) {
		
		switch (event.getEventType()) {
        	case SerialPortEvent.DATA_AVAILABLE:
	            
	            try
	            {
	                // Reads while bytes are available and never past the buffer end; once rxCount
	                // reaches 300, further bytes are skipped and lost until exchangeData clears
	                // rxCount. rxCount is volatile so that the spinning exchangeData sees each
	                // update.
	                while( input.available() > 0 ) {
	                    int space = receiveBuffer.length - rxCount;
	                    if( space <= 0 ) {
	                        input.skip( input.available() );
	                        break;
	                    }
	                    int bytesRead = input.read( receiveBuffer, rxCount, Math.min( input.available(), space ) );
	                    if( bytesRead < 0 ) {
	                        break;
	                    }
	                    rxCount += bytesRead; 
	                }
	            } catch( IOException e ) {
	                e.printStackTrace();
	            }
	            break;
		}
	}
	
}
