/* Stand-in for OpenCard Framework (OCF), which no package registry serves: see README. */
package opencard.core.terminal;

/**
 * How a password entered on the terminal goes into a command: its encoding ("String encoding"
 * or "Packed BCD"), its offset in the command data, and the input's limits.
 */
public class CHVControl {

	/** The limits of the password input. */
	public static class IOControl {

		private final int maxInputChars;
		private final int timeout;

		/** timeout is in seconds. */
		public IOControl(int maxInputChars, int timeout) {
			this.maxInputChars = maxInputChars;
			this.timeout = timeout;
		}

		public int maxInputChars() {
			return maxInputChars;
		}

		public int timeout() {
			return timeout;
		}
	}

	private final String passwordEncoding;
	private final int passwordOffset;
	private final IOControl ioControl;

	public CHVControl(String passwordEncoding, int passwordOffset, IOControl ioControl) {
		this.passwordEncoding = passwordEncoding;
		this.passwordOffset = passwordOffset;
		this.ioControl = ioControl;
	}

	public String passwordEncoding() {
		return passwordEncoding;
	}

	public int passwordOffset() {
		return passwordOffset;
	}

	public IOControl ioControl() {
		return ioControl;
	}

	public String toString() {
		return "CHVControl " + passwordEncoding + ", offset " + passwordOffset;
	}
}
