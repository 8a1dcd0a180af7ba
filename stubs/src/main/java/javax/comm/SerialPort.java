/* Stand-in for the javax.comm serial port API, which no package registry serves: see README. */
package javax.comm;

import java.util.TooManyListenersException;

/**
 * A serial port. A driver's subclass moves the bytes and calls sendEvent on the port's own
 * thread; the one listener gets only the event types switched on with notifyOn....
 */
public abstract class SerialPort extends CommPort {

	public static final int DATABITS_8 = 8;
	public static final int STOPBITS_1 = 1;
	public static final int STOPBITS_2 = 2;
	public static final int PARITY_NONE = 0;
	public static final int PARITY_EVEN = 2;
	public static final int FLOWCONTROL_NONE = 0;

	private SerialPortEventListener listener;

	/** Bit n set: events of type n go to the listener. */
	private volatile int notifying = 0;

	public abstract void setSerialPortParams(int baudrate, int dataBits, int stopBits, int parity)
		throws UnsupportedCommOperationException;

	public abstract void setFlowControlMode(int flowcontrol) throws UnsupportedCommOperationException;

	public synchronized void addEventListener(SerialPortEventListener l)
		throws TooManyListenersException {
		if (listener != null)
			throw new TooManyListenersException();
		listener = l;
	}

	/** Hands an event of the given type to the listener, if it is switched on. */
	protected void sendEvent(int type) {
		SerialPortEventListener l = listener;
		if (l != null && (notifying & (1 << type)) != 0)
			l.serialEvent(new SerialPortEvent(this, type));
	}

	private synchronized void notifyOn(int type, boolean enable) {
		notifying = enable ? notifying | (1 << type) : notifying & ~(1 << type);
	}

	public void notifyOnDataAvailable(boolean enable) {
		notifyOn(SerialPortEvent.DATA_AVAILABLE, enable);
	}

	public void notifyOnOutputEmpty(boolean enable) {
		notifyOn(SerialPortEvent.OUTPUT_BUFFER_EMPTY, enable);
	}

	public void notifyOnCTS(boolean enable) {
		notifyOn(SerialPortEvent.CTS, enable);
	}

	public void notifyOnDSR(boolean enable) {
		notifyOn(SerialPortEvent.DSR, enable);
	}

	public void notifyOnRingIndicator(boolean enable) {
		notifyOn(SerialPortEvent.RI, enable);
	}

	public void notifyOnCarrierDetect(boolean enable) {
		notifyOn(SerialPortEvent.CD, enable);
	}

	public void notifyOnOverrunError(boolean enable) {
		notifyOn(SerialPortEvent.OE, enable);
	}

	public void notifyOnParityError(boolean enable) {
		notifyOn(SerialPortEvent.PE, enable);
	}

	public void notifyOnFramingError(boolean enable) {
		notifyOn(SerialPortEvent.FE, enable);
	}

	public void notifyOnBreakInterrupt(boolean enable) {
		notifyOn(SerialPortEvent.BI, enable);
	}
}
