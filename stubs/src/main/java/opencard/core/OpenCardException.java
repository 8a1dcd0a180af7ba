/* Stand-in for OpenCard Framework (OCF), which no package registry serves: see README. */
package opencard.core;

import java.io.IOException;

/** Root of the framework's checked exceptions; an IOException, as the drivers rely on. */
public class OpenCardException extends IOException {

	public OpenCardException() {
	}

	public OpenCardException(String message) {
		super(message);
	}
}
