/* Stand-in for OpenCard Framework (OCF), which no package registry serves: see README. */
package opencard.core.terminal;

/** A terminal waited in vain for the given timeout. */
public class TerminalTimeoutException extends CardTerminalException {

	public TerminalTimeoutException(String message, int timeout) {
		super(message + " (timeout " + timeout + ")");
	}
}
