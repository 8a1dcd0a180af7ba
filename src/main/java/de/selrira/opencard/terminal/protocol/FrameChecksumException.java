/*
 * Thrown by frame parsing when a received frame is incomplete or fails its checksum.
 */
package de.selrira.opencard.terminal.protocol;

import opencard.core.OpenCardException;

public class FrameChecksumException extends OpenCardException {

	public FrameChecksumException(String message) {
		super(message);
	}

}
