/* Stand-in for OpenCard Framework (OCF), which no package registry serves: see README. */
package opencard.core.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import opencard.core.terminal.CardTerminalFactory;
import opencard.core.terminal.CardTerminalRegistry;

/**
 * Starts and stops the framework. start() reads opencard.properties from the working directory
 * into the system properties (a property already set stays), then creates the terminals listed in
 * OpenCard.terminals: entries separated by white space, each "factory class|argument|...".
 */
public class SmartCard {

	private static Thread poller;

	private static volatile boolean polling;

	/**
	 * This reads opencard.properties only from the working directory; OCF's loader also looks in
	 * the Java home and the user's home.
	 */
	public static synchronized void start() throws IOException, ReflectiveOperationException {
		File file = new File("opencard.properties");
		if (file.isFile()) {
			Properties properties = new Properties();
			InputStream in = new FileInputStream(file);
			try {
				properties.load(in);
			} finally {
				in.close();
			}
			for (Map.Entry entry : properties.entrySet()) {
				if (System.getProperty((String) entry.getKey()) == null)
					System.setProperty((String) entry.getKey(), (String) entry.getValue());
			}
		}
		CardTerminalRegistry registry = CardTerminalRegistry.getRegistry();
		String terminals = System.getProperty("OpenCard.terminals", "").trim();
		for (String entry : terminals.isEmpty() ? new String[0] : terminals.split("\\s+")) {
			String[] fields = entry.split("\\|");
			CardTerminalFactory factory =
				(CardTerminalFactory) Class.forName(fields[0]).getDeclaredConstructor().newInstance();
			factory.createCardTerminals(registry, Arrays.copyOfRange(fields, 1, fields.length));
		}
		polling = true;
		poller = new Thread("OCF poller") {
			public void run() {
				while (polling) {
					CardTerminalRegistry.getRegistry().pollAll();
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		poller.setDaemon(true);
		poller.start();
	}

	/** Stops polling and closes every terminal. */
	public static synchronized void shutdown() throws IOException, InterruptedException {
		if (poller != null) {
			// the drivers' waits swallow an interrupt, so the flag is what ends the loop
			polling = false;
			poller.interrupt();
			poller.join();
			poller = null;
		}
		CardTerminalRegistry.getRegistry().closeAll();
	}
}
