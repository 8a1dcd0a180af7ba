/* Stand-in for OpenCard Framework (OCF), which no package registry serves: see README. */
package opencard.opt.terminal.protocol;

/** No answer came within the waiting time. */
public class T1TimeoutException extends T1Exception {

	public T1TimeoutException(String message) {
		super(message);
	}
}
