/* Stand-in for OpenCard Framework (OCF), which no package registry serves: see README. */
package opencard.core.util;

/**
 * Trace messages of one class. They go to standard error only when the property OpenCard.trace
 * lists a prefix of the class name (prefixes separated by blanks).
 */
public class Tracer {

	private final String className;

	public Tracer(Class traced) {
		className = traced.getName();
	}

	public void debug(String method, String message) {
		trace("DEBUG", method, message);
	}

	public void info(String method, String message) {
		trace("INFO", method, message);
	}

	public void error(String method, String message) {
		trace("ERROR", method, message);
	}

	public void critical(String method, String message) {
		trace("CRITICAL", method, message);
	}

	private void trace(String level, String method, String message) {
		String trace = SystemAccess.getSystemAccess().getProperty("OpenCard.trace");
		if (trace == null)
			return;
		for (String prefix : trace.trim().split("\\s+")) {
			if (prefix.length() > 0 && className.startsWith(prefix)) {
				System.err.println(level + " " + className + "." + method + ": " + message);
				return;
			}
		}
	}
}
