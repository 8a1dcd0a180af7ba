/* Stand-in for the javax.comm serial port API, which no package registry serves: see README. */
package javax.comm;

/** The port cannot do what was asked of it. */
public class UnsupportedCommOperationException extends Exception {

	public UnsupportedCommOperationException(String message) {
		super(message);
	}
}
