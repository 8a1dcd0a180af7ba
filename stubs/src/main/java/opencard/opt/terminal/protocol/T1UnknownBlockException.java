/* Stand-in for OpenCard Framework (OCF), which no package registry serves: see README. */
package opencard.opt.terminal.protocol;

/** A block could not be exchanged or understood. */
public class T1UnknownBlockException extends T1Exception {

	public T1UnknownBlockException(String message) {
		super(message);
	}
}
