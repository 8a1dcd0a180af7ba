/* Stand-in for OpenCard Framework (OCF), which no package registry serves: see README. */
package opencard.core.terminal;

/** A terminal could not be created from its configuration. */
public class TerminalInitException extends CardTerminalException {

	public TerminalInitException(String message) {
		super(message);
	}
}
