/* Stand-in for OpenCard Framework (OCF), which no package registry serves: see README. */
package opencard.opt.terminal.protocol;

/** A received block fails its error detection code. */
public class T1BlockEDCErrorException extends T1Exception {

	public T1BlockEDCErrorException(String message) {
		super(message);
	}
}
