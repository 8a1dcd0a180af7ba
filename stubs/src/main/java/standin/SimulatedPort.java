/* Stand-in (see README): a serial port whose line leads to a SerialDevice. */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.UnsupportedCommOperationException;

/**
 * What the host writes goes to the device on the port's own thread; the device's answer is queued
 * for reading and announced with DATA_AVAILABLE on the same thread.
 */
class SimulatedPort extends SerialPort {

	private final SerialDevice device;

	private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "serial port");
		t.setDaemon(true);
		return t;
	});

	private int[] line = { 9600, DATABITS_8, STOPBITS_1, PARITY_NONE };

	private byte[] received = new byte[0];

	private int threshold = 1;

	private int timeout = -1;

	SimulatedPort(SerialDevice device) {
		this.device = device;
	}

	public void setSerialPortParams(int baudrate, int dataBits, int stopBits, int parity) {
		line = new int[] { baudrate, dataBits, stopBits, parity };
	}

	/** The simulated line has no handshake lines. */
	public void setFlowControlMode(int flowcontrol) throws UnsupportedCommOperationException {
		// Any mode other than none fails here, while javax.comm also defines RTS/CTS and XON/XOFF
		// flow control modes that a real serial port can offer.
		if (flowcontrol != FLOWCONTROL_NONE)
			throw new UnsupportedCommOperationException("no flow control on a simulated line");
	}

	public synchronized void enableReceiveThreshold(int threshold) {
		this.threshold = threshold;
	}

	public synchronized void enableReceiveTimeout(int ms) {
		this.timeout = ms;
	}

	private void send(byte[] bytes) {
		int[] settings = line;
		thread.execute(() -> {
			// Bytes sent with line settings other than the device's are dropped without any
			// answer, where a real serial line would deliver garbled bytes.
			if (!device.runsAt(settings))
				return;
			byte[] answer = device.receive(bytes);
			if (answer.length > 0) {
				synchronized (SimulatedPort.this) {
					byte[] all = Arrays.copyOf(received, received.length + answer.length);
					System.arraycopy(answer, 0, all, received.length, answer.length);
					received = all;
					SimulatedPort.this.notifyAll();
				}
				sendEvent(SerialPortEvent.DATA_AVAILABLE);
			}
		});
	}

	/** Waits for the threshold (at most len bytes) or the timeout, then takes what is there. */
	private synchronized int read(byte[] b, int off, int len) throws IOException {
		long end = System.currentTimeMillis() + timeout;
		while (received.length < Math.min(Math.max(threshold, 1), len)) {
			long left = end - System.currentTimeMillis();
			if (timeout >= 0 && left <= 0)
				break;
			try {
				wait(timeout >= 0 ? left : 0);
			} catch (InterruptedException e) {
				throw new IOException(e.toString());
			}
		}
		int n = Math.min(len, received.length);
		System.arraycopy(received, 0, b, off, n);
		received = Arrays.copyOfRange(received, n, received.length);
		return n;
	}

	private synchronized int available() {
		return received.length;
	}

	public InputStream getInputStream() {
		return new InputStream() {
			public int read() throws IOException {
				byte[] b = new byte[1];
				return SimulatedPort.this.read(b, 0, 1) == 1 ? b[0] & 0xFF : -1;
			}

			public int read(byte[] b, int off, int len) throws IOException {
				return SimulatedPort.this.read(b, off, len);
			}

			public int available() {
				return SimulatedPort.this.available();
			}
		};
	}

	public OutputStream getOutputStream() {
		return new OutputStream() {
			public void write(int b) {
				send(new byte[] { (byte) b });
			}

			public void write(byte[] b, int off, int len) {
				send(Arrays.copyOfRange(b, off, off + len));
			}
		};
	}

	public void close() {
		thread.shutdownNow();
		super.close();
	}
}
