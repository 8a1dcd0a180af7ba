/* Stand-in for the javax.comm serial port API, which no package registry serves: see README. */
package javax.comm;

import java.util.EventListener;

/** Is handed a serial port's events on the port's own thread. */
public interface SerialPortEventListener extends EventListener {

	void serialEvent(SerialPortEvent event);
}
