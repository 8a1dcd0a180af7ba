/* Stand-in for OpenCard Framework (OCF), which no package registry serves: see README. */
package opencard.opt.terminal.protocol;

/** The line to the terminal failed. */
public class T1IOException extends T1Exception {

	public T1IOException(String message) {
		super(message);
	}
}
