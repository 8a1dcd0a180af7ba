package de.selrira.opencard.terminal;

import opencard.core.terminal.CardTerminalException;

/**
 * Thrown if the cancel-key is pressed during a card action.
 * 
 */
public class CancelKeyPressedException extends CardTerminalException {

    /**
     * A CardTerminalException subtype, so callers catching CardTerminalException also receive it.
     */
    public CancelKeyPressedException(String message) {
        super(message);
    }
}
