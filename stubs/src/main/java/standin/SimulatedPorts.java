/* Stand-in (see README): the javax.comm driver of the simulated serial ports. */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.comm.CommDriver;
import javax.comm.CommPort;
import javax.comm.CommPortIdentifier;

/**
 * Named by Driver= in javax.comm.properties. It registers the ports that the same file lists, one
 * line each, "Port.NAME=MODEL ATR": the reader model (B1, B1Pro or Kaan) and the ATR of its card
 * in hex, or none for an empty slot. Code that holds a device can put it behind a port too.
 */
public class SimulatedPorts implements CommDriver {

	private static final SimulatedPorts driver = new SimulatedPorts();

	private static final Map<String, SerialDevice> devices = new HashMap<String, SerialDevice>();

	/** Puts the device at the far end of the serial port of that name. */
	public static void connect(String portName, SerialDevice device) {
		synchronized (devices) {
			devices.put(portName, device);
		}
		CommPortIdentifier.addPortName(portName, CommPortIdentifier.PORT_SERIAL, driver);
	}

	public void initialize() {
		Properties settings = new Properties();
		try {
			InputStream in = getClass().getClassLoader().getResourceAsStream("javax.comm.properties");
			settings.load(in);
			in.close();
		} catch (IOException e) {
			System.err.println("standin: cannot read javax.comm.properties: " + e);
			return;
		}
		for (String key : settings.stringPropertyNames()) {
			if (!key.startsWith("Port."))
				continue;
			String[] value = settings.getProperty(key).trim().split("\\s+");
			SimulatedCard card = value.length < 2 || value[1].equals("none") ? null : new SimulatedCard(hex(value[1]));
			SerialDevice device;
			if (value[0].equals("Kaan"))
				device = new KaanReader(card);
			else if (value[0].equals("B1") || value[0].equals("B1Pro"))
				device = new B1Reader(value[0].equals("B1") ? "SELRIRA B1" : "SELRIRA B1 Pro", value[0].equals("B1Pro"), card);
			else {
				System.err.println("standin: unknown reader model " + value[0] + " for " + key);
				continue;
			}
			connect(key.substring("Port.".length()), device);
		}
	}

	public CommPort getCommPort(String portName, int portType) {
		synchronized (devices) {
			return new SimulatedPort(devices.get(portName));
		}
	}

	private static byte[] hex(String text) {
		byte[] bytes = new byte[text.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}
}
