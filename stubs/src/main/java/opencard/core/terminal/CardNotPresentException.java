/* Stand-in for OpenCard Framework (OCF), which no package registry serves: see README. */
package opencard.core.terminal;

/** No card is in the slot that a request needs. */
public class CardNotPresentException extends CardTerminalException {

	public CardNotPresentException(String message, CardTerminal terminal, int slot) {
		super(message + " (" + terminal.getName() + ", slot " + slot + ")");
	}
}
