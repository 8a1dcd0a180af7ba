/* Stand-in for the javax.comm serial port API, which no package registry serves: see README. */
package javax.comm;

/** The port is owned by another application. */
public class PortInUseException extends Exception {

	public PortInUseException(String message) {
		super(message);
	}
}
