/* Stand-in for OpenCard Framework (OCF), which no package registry serves: see README. */
package opencard.core.util;

/** The framework's way to the system properties. */
public class SystemAccess {

	private static final SystemAccess access = new SystemAccess();

	public static SystemAccess getSystemAccess() {
		return access;
	}

	public String getProperty(String name) {
		return System.getProperty(name);
	}
}
