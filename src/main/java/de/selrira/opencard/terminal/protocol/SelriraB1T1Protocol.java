package de.selrira.opencard.terminal.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;

import opencard.core.util.HexString;
import opencard.core.util.SystemAccess;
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
 * This class implements the T1 transmission protocol with the reader/terminal implementation
 * for the SELRIRA B1 cardterminal
 */
public class SelriraB1T1Protocol extends T1Protocol implements SerialPortEventListener {
	
    private static Tracer tracer = new Tracer(SelriraB1T1Protocol.class);
 
    private volatile int receivedLength = 0;
    private byte[] receiveBuffer = new byte[300];  
     
    private InputStream  inputStream;
    private OutputStream outputStream;
     
    private int ifs = 254;	    
    private T1Block[] sentBlocks = new T1Block[2];

    boolean chaining = false;
    boolean moreData = false;
	
    private boolean ready = false;
    
    private int timeout = 60000;
    
    private Object lock = new Object();
    private boolean exchanging = false;
    
    /**
     * constructor
     * @param adress - own address byte in a multi card environment
     * @param direction - send or receive flag
     * @param retries - maximal number of retries
     * @param in - Inputstream with data from the reader
     * @param out - Outputstream to the reader
     */
    public SelriraB1T1Protocol(int adress, int direction, int retries, InputStream in, OutputStream out) {
		super(adress, direction, retries);
	    inputStream  = in;
	    outputStream = out;
	    
	    String t = SystemAccess.getSystemAccess().getProperty("SELRIRA.timeout");
	    if (t!=null) {
	    	tracer.debug("<init>", "Set min. timeout to: " + t + " seconds");
	    	timeout = Integer.parseInt(t) * 1000;
	    }
	}	
			
	/**
	 * Transmit an S-Reset block to the Cardterminal.
	 * So the terminal is reseted to get the protocol
	 * in a clean state.
	 */
  	public void open() throws T1Exception {
  	
    	/* S(RESET request) */
    	T1Block resyncBlock;
    	T1Block ifsBlock;
    	
    	resyncBlock = T1BlockFactory.createSBlock(0,0,1,0,null);
    	ifsBlock    = T1BlockFactory.createSBlock(0,0,1,1,new byte[]{(byte)ifs});
    	
    	int tries = 0;
    	int savedTimeout = timeout;
    	while (tries < 3) {
    		
    		try {
    		
				tracer.debug("open", "Send S-BLOCK to reader for init-request.");
	    		// The init handshake uses a short 2.5 s timeout instead of the configured one;
	    		// every path that leaves the try block normally restores savedTimeout, which is
	    		// taken once before the first try, so a failed try does not make 2.5 s the saved one.
	    		timeout = 2500;
	    		int sleeps = 0;
	    		
	    		// wait up to two seconds for the reader to signal DSR
	    		while (!ready && sleeps < 20) {
	    			try {Thread.sleep(100);} catch (InterruptedException e) {e.printStackTrace();}
	    			sleeps++;
	    		}
	    		
	        	T1Block block = internalTransmit(5,resyncBlock);
	        	
	        	// Only S(RESYNCH response) with control bits 0x20 moves on to the IFS request, and
	        	// only S(IFS response) with 0x21 and a one-byte body counts as success. Any other
	        	// answer uses one of the three tries.
	        	if (block.getBlockType() == 0xC0 && 
	        	    block.getControlBits() == 0x20) {
	        		
	        		block = internalTransmit(5,ifsBlock);  
	        		if (block.getBlockType() == 0xC0 && 
	            	    block.getControlBits() == 0x21) {
	            		if (block.getLEN() == 1) {
	            			byte b = block.getDATA()[0];
	            			// The low seven bits are taken and bit 7 is added back as 128, which
	            			// equals b & 0xFF; for example b = 0xFE gives 126 + 128 = 254.
	            			ifs = b & 0x7F;
	            			if ((b & 0x80) == 0x80) ifs += 128;
	            			
	            			tracer.debug("open","IFS set to " + ifs + " bytes length !");
	            			timeout = savedTimeout;
	            			return;
	            		} else {
	            			 tracer.error("open","IFS response error");
	            		}
	            	}
	        	}
	        	timeout = savedTimeout;
	        } catch (Exception e) {
	        	tracer.critical("open","Reader init failed.");
	        }
	        tries++;
    	}

    	throw new T1Exception("no correct answer on resync request - protocol open failed!");

  	}         
   

  	/**
   	* exchange a T1 block with the reader
   	* 
   	* @throws T1IOException, T1TimeoutException
   	*/
  	protected T1Block exchangeData(T1Block sendBlock)
		throws T1IOException, T1TimeoutException, T1BlockLengthException, 
		         					T1UnknownBlockException, T1BlockEDCErrorException {

		T1Block recvBlock = null; 

		tracer.debug("exchangeData", "sendBlock:\n" + HexString.dump(sendBlock.getBlock()));  
		
		try {
			if (sendBlock != null) {
				
				// A second caller waits here while an exchange is pending; exchanging is cleared
				// on a complete reply, also one that fails its checks, and on a timeout, so the
				// flag does not stay set after any outcome.
				while (exchanging) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						tracer.debug("exchangeData", "InterruptedException");
					}
				}

				long timeMax = 0;	   	
	   			
				synchronized (lock) {
	   				// The receive count is reset before the write so that bytes of the reply are
	   				// never appended after leftovers of an earlier exchange.
	   				receivedLength = 0;

	   				outputStream.write(sendBlock.getBlock());
	   				exchanging = true;
					
					// The wait is the larger of the block waiting time and the configured timeout,
					// so a short BWT never cuts below the minimum; with the default 60000 ms, a
					// BWT of 1200 ms still waits 60 s.
					int max = getBlockWaitingTime();
					if (max<timeout) {
						max= timeout;
					} 
		    		// set expiration date for returning the response of the card terminal
					timeMax = System.currentTimeMillis() + max;
				}		    	

		    	boolean waiting = true;

		    	// wait for response
				while (waiting) {
					
					// Polled without sleeping: the loop spins until serialEvent has filled
					// receiveBuffer with a complete block or timeMax passes, and receivedLength is
					// read outside the lock.
					waiting = ! isBlockComplete(receiveBuffer, receivedLength);
					
					if (!waiting) {
						byte[] recvData = new byte[receivedLength];
						System.arraycopy(receiveBuffer, 0, recvData, 0, receivedLength);
						try {
							recvBlock = new T1Block(recvData, 1);
						} finally {
							synchronized (lock) {
								exchanging = false;
							}
						}
						
						break;
					}
					
					// check for timeout
					if (System.currentTimeMillis() > timeMax) {
						synchronized (lock) {
						  	exchanging = false;
						}
				    	throw new T1TimeoutException("SelriraB1T1Protocol.exchangeData: timeout reached.");
					}
				}
		
			} else {
				throw new T1IOException("exchangeData: sendBlock is null !");
			}

		} catch (IOException ioExcept) {	
			tracer.debug("exchangeData", "IOException " + ioExcept.getMessage());
			throw new T1IOException("SelriraB1T1Protocol.exchangeData: "+ioExcept.getMessage());
		}  

		tracer.debug("exchangeData", "receiveBlock:\n" + HexString.dump(recvBlock.getBlock()));

		return recvBlock; 
		
	}
  
    	
  	/**
 	* transmit send data to the reader
 	* check for chaining (N > IFSC)
 	*
 	* @param  sData
 	* @return byte[] rData
 	*/
  	public synchronized byte[] transmit(int address, int adressType, byte[] sData) 
  		throws T1IOException, T1TimeoutException, T1Exception {
    	
  		T1Block block = null;
    	int length = sData.length;
    	int counter = 1;
    	
    	// transmit data size is greater than the IFSC                       
    	while (length > 0) {

      	// chaining is used to overcome the IFSC value
      		byte[] tData = null;
      		
      		// Payloads longer than ifs are split into ifs-sized I-blocks with the chaining bit
      		// set; for example 600 bytes with ifs 254 are sent as 254, 254 and 92 bytes, and only
      		// the last block is unchained.
      		if (length > ifs) {
      		
   				tracer.debug("transmit", "chaining Block No. " + counter++);
   				tData = new byte[ifs];
    	  		chaining = true;
    	  		
      		} else {
      		
   				tData = new byte[length];
    	  		chaining = false;
    	  		
      		}

      		System.arraycopy(sData, sData.length-length, tData, 0, tData.length);
      		length -= tData.length;

      		tracer.debug("transmit", "bytesLeft: "+length+" chaining: "+chaining);

      		// i-block
      		T1Block inBlock = T1BlockFactory.createIBlock(address, adressType, 1, 
        					getSendSequenceCounter(), chaining, tData);

      		// The block is stored under its sequence number before that number is incremented, so
      		// an R-block asking for N(S) can be answered by resending sentBlocks[N % 2].
      		sentBlocks[getSendSequenceCounter() % 2] = inBlock;

      		if (inBlock.getBlockType() == 0x00) {  
				incSendSequenceCounter();
				block = internalTransmit(5,inBlock);
				tracer.debug("transmit", "Type:" + block.getBlockType() + " Data: " + HexString.hexify(block.getDATA()));
      		}
    	}
    	
    	// Only the reply to the last chained block is kept; replies to earlier blocks are
    	// overwritten.
    	byte[] data = block.getDATA();
    	byte pcb = block.getPCB();
    	
    	// more data in response available
    	if ((pcb & 0x20) != 0) {
      		moreData = true;
    	}

    	// more data in response available
    	// transmit R-Block with next sequenceNr
    	while (moreData) {

      		// PCB bit 6 holds the received block's sequence number; the R-block asks for the other
      		// value, 0 or 1.
      		byte nBlockNr = (byte) (pcb >> 6);
      		int nextBlockNr;

      		if (nBlockNr == 1)
				nextBlockNr = 0;
			else
				nextBlockNr = 1; 

		    T1Block rBlockReply = internalTransmit(5,
		    		T1BlockFactory.createRBlock(address, adressType, 1, nextBlockNr, 0));
      		// concat data
		    byte[] target = new byte[data.length + rBlockReply.getDATA().length]; 
      		System.arraycopy(data, 0, target, 0, data.length);
		    System.arraycopy(rBlockReply.getDATA(), 0, target, data.length, 
		                     rBlockReply.getDATA().length);
		    data = target;
		    pcb = rBlockReply.getPCB(); 

		    if  ((pcb & 0x20) == 0)
		    	moreData = false;
      }

    	return data;
  	}
  		
  	/**
  	 * This method is for the real exchange of data against the card terminal.
   	 *
   	 * @param  sendBlock - T1Block - the block to transmit
   	 * @return the reply block
   	 * @throws T1Exception
   	 */
  	protected synchronized T1Block internalTransmit(int tries, T1Block sendBlock) throws T1Exception {

  		
		T1Block replyBlock = null;
  		
  		tracer.debug("internalTransmit", "retries left: " + tries+" data: "+HexString.hexify(sendBlock.getBlock()));
  		
  		if (tries == 0)
    		throw new T1Exception("internalTransmit: to many retries - transfer aborted");

    	try {
			// not in exchangedata because of the following retransmission
        	replyBlock = exchangeData(sendBlock);  
      
        	// no reply block arrives -> send R_Block
        	while ((replyBlock == null) || (replyBlock.checkEDC() == false)) {
        	
          		tracer.debug("internalTransmit", "received block is null or checksum is wrong - send R-Block");
          		
          		sendBlock = T1BlockFactory.createRBlock(0, 0, 1, getRecvSequenceCounter(), 0);
          		
            	replyBlock = exchangeData(sendBlock);  
            	
        	} 

        	switch (replyBlock.getBlockType()) {
        	
               	case 0x00:
					tracer.debug("internalTransmit", "received IBlock"); 
	            	incRecvSequenceCounter();
	            	
		    		return replyBlock;   

            	case 0x80:
              	
	            	tracer.debug("internalTransmit", "received RBlock");
	            	
		    		// An R-block reply means the last block was not accepted: with more data
		    		// pending the request is repeated, without chaining the requested block is
		    		// resent. Each of these costs one try.
		    		if (moreData) {
		    		
		        		return internalTransmit(--tries,T1BlockFactory.createRBlock(0, 0, 1, 1, 0));  
		        		
		      		} else if (!chaining) {
		      			  
		        		return internalTransmit(--tries,	
		                    sentBlocks[replyBlock.getRequestedSequenceNumber() % 2]); 

		      		} else {

		      			if ((replyBlock.getPCB() & 0x02) != 0)
		        			tracer.debug("internalTransmit", "ERROR_OTHER occured!");

		      			replyBlock.getPCB();

		        		return replyBlock;
		      		}
            
            	case 0xC0:
					tracer.debug("internalTransmit", "received SBlock"); 
		
		    		//  wtx
		    		if (replyBlock.getControlBits() == 0x03) {
		    		
		            	tracer.debug("internalTransmit", "sending wtxResponse. factor: "+(replyBlock.getDATA()[0] & 0xFF));
		    		
		    			//  wtx
		    			T1Block wtxResponse = T1BlockFactory.createSBlock(sendBlock.getSourceAddress(), 
		                                      sendBlock.getDestinationAddress(),
		                                      1, 0x23, replyBlock.getDATA()); 
		                int factor = replyBlock.getDATA()[0] & 0xFF;
		                this.setBlockWaitingTime(factor*600);
		                
		            	tracer.debug("internalTransmit", "setting timeout to: "+(factor*600));
		    		
			    		return internalTransmit(tries,wtxResponse); 
		    		}

		    		else if (sendBlock.getBlockType() == 0xC0 &&
		        		sendBlock.getControlBits() == 0x00 && 
		        		replyBlock.getControlBits() == 0x20) {
		        		return replyBlock;
		    		}	
            	
		    		return replyBlock;
            
           	 	} 

    	} catch (T1UnknownBlockException unknownExcept) {
    
			tracer.critical("internalTransmit", "T1UnknownBlockException");
			throw unknownExcept;
    	} catch (T1BlockEDCErrorException edcExcept) {
    	
			tracer.critical("internalTransmit", "T1BlockEDCErrorException");
			// After an EDC error an R-block with error bit 1 is sent and stored as the latest sent
			// block so that a later retransmission request can resend it; it takes no send sequence
			// number, so it goes to the slot of the next I-block, not the unacknowledged one.
			T1Block errorBlock = T1BlockFactory.createRBlock(0, 0, 1, 
		                          getRecvSequenceCounter(), 1);
			sentBlocks[getSendSequenceCounter() % 2] = errorBlock;
			
			return internalTransmit(--tries,errorBlock); 

    	}

    	return replyBlock;
  	}

  	public void serialEvent(SerialPortEvent event) {
		
		switch (event.getEventType()) {
			
		// if data are available (from the reader) then read it out
		case SerialPortEvent.DATA_AVAILABLE:

			try {
				while (inputStream.available() > 0) {
					// Once the 300-byte buffer is full, any further available input is skipped, so
					// an overlong reply is cut off instead of overflowing the buffer.
					int space = receiveBuffer.length - receivedLength;
					if (space <= 0) {
						inputStream.skip(inputStream.available());
						break;
					}
					int read = inputStream.read(receiveBuffer, receivedLength, Math.min(inputStream.available(), space));
					if (read < 0) {
						break;
					}
					receivedLength += read;
				}
			} catch (IOException ioExcept) {
				ioExcept.printStackTrace();
			}
			break;
			
		case SerialPortEvent.DSR:
			// DSR only sets ready; open polls this flag before its first resync.
			ready = true;
			break;
			
		default:
				break;
	  	}
	}
}
