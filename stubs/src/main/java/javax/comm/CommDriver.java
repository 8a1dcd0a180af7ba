/* Stand-in for the javax.comm serial port API, which no package registry serves: see README. */
package javax.comm;

/**
 * A driver named by a Driver= line of javax.comm.properties. initialize() registers its ports
 * with CommPortIdentifier.addPortName; getCommPort hands out a port to open.
 */
public interface CommDriver {

	void initialize();

	CommPort getCommPort(String portName, int portType);
}
