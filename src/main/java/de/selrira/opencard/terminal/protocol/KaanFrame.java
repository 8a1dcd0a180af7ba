/*
 * Builds and parses terminal frames laid out as command byte, length byte, body, and one XOR
 * checksum over every byte before it. The building constructors fill the bytes and then
 * computeChecksum writes the last one. The parsing constructor cuts a raw buffer to its declared
 * length and verifyChecksum rejects a mismatch. isComplete lets a receiver test a partly filled
 * buffer before parsing it.
 */
package de.selrira.opencard.terminal.protocol;

import opencard.core.util.HexString;

public class KaanFrame {

	/**
	 * Always the body length plus 3 bytes, so the checksum sits at the last index.
	 */
	private byte[] frame;
	
	public KaanFrame( byte command ) {
		frame = new byte[3];
		
		frame[0] = command;
		frame[1] = 0x00;
		computeChecksum();
	}
	
	public KaanFrame( byte[] header, byte[] data) {
		frame = new byte[header.length + data.length + 2];
		
		frame[0] = header[0];
		// The header bytes after the first open the body and count toward the length, so header
		// {0x08} with 5 data bytes gives length 5.
		frame[1] = (byte)((header.length - 1) + data.length);
		
		System.arraycopy( header, 1, frame, 2, header.length - 1 );
		System.arraycopy( data, 0, frame, header.length + 1, data.length );
		
		computeChecksum();
	}
	
	public KaanFrame( byte command, byte[] data ) {
		frame = new byte[data.length+3];
		
		frame[0] = command;
		frame[1] = (byte)data.length;
		
		System.arraycopy( data, 0, frame, 2, data.length );
		
		computeChecksum();
	}
		
	public KaanFrame( byte[] buf ) throws FrameChecksumException {
		if( buf == null || buf.length < 3 || buf.length < (buf[1] & 0xff) + 3 )
			throw new FrameChecksumException("Frame incomplete!!!");
		frame = new byte[(buf[1] & 0xff) + 3];
		// Bytes past the declared length are dropped: length byte 2 in a 7-byte buffer keeps the
		// first 5.
		System.arraycopy( buf, 0, frame, 0, (buf[1] & 0xff) + 3);
		
		verifyChecksum();
	}

	private void verifyChecksum() throws FrameChecksumException {
		byte check = 0;
		
		for( int i=0; i< frame.length-1; i++ )
			check^=frame[i];
		
		if( check != frame[frame.length-1] )
			throw new FrameChecksumException("Checksum incorrect!!!");
		
	}
	
	public static boolean isComplete( byte[] buf, int length ) {
		if (length >= (buf[1] & 0xff)+3)
			return true;
		else
			return false;
	}
	
	private void computeChecksum() {
		byte check = 0;
		
		for( int i=0; i<frame.length-1; i++ )
			check^=frame[i];
		
		// For command 0x04 with data {0x01, 0x1C}, the checksum is 0x04 ^ 0x02 ^ 0x01 ^ 0x1C =
		// 0x1B.
		frame[frame.length-1] = check;
	}
	
	/** complete frame byte array */
	public byte[] getFrame() {
		return frame;
	}
	
	/** payload byte array */
	public byte[] getPayload() {		
		// Leaves out the command, length, status and checksum bytes, so the last data byte is
		// treated as the status; a frame of length 0 has none of these and an empty payload.
		byte[] payload = new byte[Math.max(frame.length-4, 0)];
		System.arraycopy( frame, 2, payload, 0, payload.length);
		
		return payload;
	}
	
	/** the result byte */
	public byte getStatus() {
		return frame[frame.length-2];
	}
	
	public String toString() {
		return HexString.hexify( this.frame );
	}
}
