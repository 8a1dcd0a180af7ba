/* Stand-in for OpenCard Framework (OCF), which no package registry serves: see README. */
package opencard.core.event;

/** Is told when a card is inserted into or removed from a terminal. */
public interface CTListener {

	void cardInserted(CardTerminalEvent event);

	void cardRemoved(CardTerminalEvent event);
}
