/* Stand-in for OpenCard Framework (OCF), which no package registry serves: see README. */
package opencard.opt.terminal.protocol;

/** A received block's length does not match its LEN byte. */
public class T1BlockLengthException extends T1Exception {

	public T1BlockLengthException(String message) {
		super(message);
	}
}
