/* Stand-in for the javax.comm serial port API, which no package registry serves: see README. */
package javax.comm;

/** No port of that name is known. */
public class NoSuchPortException extends Exception {

	public NoSuchPortException(String message) {
		super(message);
	}
}
