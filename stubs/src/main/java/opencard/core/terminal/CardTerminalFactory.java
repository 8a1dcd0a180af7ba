/* Stand-in for OpenCard Framework (OCF), which no package registry serves: see README. */
package opencard.core.terminal;

/** Named in OpenCard.terminals; creates the terminals of one configuration entry. */
public interface CardTerminalFactory {

	/** args are the entry's fields after the factory's class name. */
	void createCardTerminals(CardTerminalRegistry registry, String[] args)
		throws CardTerminalException;
}
