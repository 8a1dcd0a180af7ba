/* Stand-in for OpenCard Framework (OCF), which no package registry serves: see README. */
package opencard.core.terminal;

/** A terminal that SmartCard's polling thread asks about card insertion and removal. */
public interface Pollable {

	void poll() throws CardTerminalException;
}
