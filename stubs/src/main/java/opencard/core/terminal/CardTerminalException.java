/* Stand-in for OpenCard Framework (OCF), which no package registry serves: see README. */
package opencard.core.terminal;

import opencard.core.OpenCardException;

/** A card terminal failed or refused a request. */
public class CardTerminalException extends OpenCardException {

	public CardTerminalException() {
	}

	public CardTerminalException(String message) {
		super(message);
	}
}
