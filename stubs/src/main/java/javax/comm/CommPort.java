/* Stand-in for the javax.comm serial port API, which no package registry serves: see README. */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** An open communication port; close() gives it back, so it can be opened again. */
public abstract class CommPort {

	CommPortIdentifier identifier;

	public abstract InputStream getInputStream() throws IOException;

	public abstract OutputStream getOutputStream() throws IOException;

	/** A read returns once this many bytes are there (or the receive timeout has passed). */
	public abstract void enableReceiveThreshold(int threshold) throws UnsupportedCommOperationException;

	/** A read waits at most this many milliseconds. */
	public abstract void enableReceiveTimeout(int ms) throws UnsupportedCommOperationException;

	public void close() {
		if (identifier != null) {
			identifier.release(this);
			identifier = null;
		}
	}
}
