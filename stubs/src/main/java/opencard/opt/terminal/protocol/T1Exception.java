/* Stand-in for OpenCard Framework (OCF), which no package registry serves: see README. */
package opencard.opt.terminal.protocol;

/** A T=1 transmission failed. */
public class T1Exception extends Exception {

	public T1Exception(String message) {
		super(message);
	}
}
