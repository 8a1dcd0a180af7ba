/* Stand-in for the javax.comm serial port API, which no package registry serves: see README. */
package javax.comm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Names a port and hands it out to one owner at a time. The ports come from the drivers: on first
 * use, each Driver= line of javax.comm.properties (on the class path) names a CommDriver that is
 * created and initialised, and that registers its ports through addPortName.
 */
public class CommPortIdentifier {

	public static final int PORT_SERIAL = 1;

	private static final Map ports = new HashMap();

	private static boolean driversLoaded = false;

	private final String name;
	private final int type;
	private final CommDriver driver;
	private CommPort open;

	private CommPortIdentifier(String name, int type, CommDriver driver) {
		this.name = name;
		this.type = type;
		this.driver = driver;
	}

	public static void addPortName(String name, int type, CommDriver driver) {
		synchronized (ports) {
			ports.put(name, new CommPortIdentifier(name, type, driver));
		}
	}

	public static CommPortIdentifier getPortIdentifier(String name) throws NoSuchPortException {
		loadDrivers();
		synchronized (ports) {
			CommPortIdentifier id = (CommPortIdentifier) ports.get(name);
			if (id == null)
				throw new NoSuchPortException("no such port: " + name);
			return id;
		}
	}

	private static synchronized void loadDrivers() {
		if (driversLoaded)
			return;
		driversLoaded = true;
		InputStream in = CommPortIdentifier.class.getClassLoader().getResourceAsStream("javax.comm.properties");
		if (in == null)
			return;
		try {
			BufferedReader lines = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
			for (String line; (line = lines.readLine()) != null;) {
				line = line.trim();
				if (line.startsWith("Driver=")) {
					String driverClass = line.substring("Driver=".length()).trim();
					try {
						((CommDriver) Class.forName(driverClass).getDeclaredConstructor().newInstance()).initialize();
					} catch (ReflectiveOperationException e) {
						System.err.println("javax.comm: cannot load driver " + driverClass + ": " + e);
					}
				}
			}
			lines.close();
		} catch (IOException e) {
			System.err.println("javax.comm: cannot read javax.comm.properties: " + e);
		}
	}

	/**
	 * Opens the port for the owner, waiting up to timeout milliseconds for another owner to
	 * close it.
	 */
	public synchronized CommPort open(String owner, int timeout) throws PortInUseException {
		// The owner name is ignored in this stub, unlike javax.comm, which records it as the
		// port's current owner.
		long end = System.currentTimeMillis() + timeout;
		for (long left = timeout; open != null && left > 0; left = end - System.currentTimeMillis()) {
			try {
				wait(left);
			} catch (InterruptedException e) {
				break;
			}
		}
		if (open != null)
			throw new PortInUseException("port " + name + " is in use");
		open = driver.getCommPort(name, type);
		open.identifier = this;
		return open;
	}

	synchronized void release(CommPort port) {
		if (open == port) {
			open = null;
			notifyAll();
		}
	}
}
