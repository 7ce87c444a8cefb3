package orchestrator.scripts;

/**
 * 
 * {@link InvalidGMQLScriptException} exception raised when GMQL Script is not correct.
 *
 */
public class InvalidGMQLScriptException extends GMQLExecutionException {

    /**
     * Default exception constructor.
     */
    public InvalidGMQLScriptException() {
    }

    /**
     * Creates an instance with a custom message.
     *
     * @param message The message to display for this exception.
     */
    public InvalidGMQLScriptException(String message) {
        // GMQLTranslator throws this with a message naming a script whose extension is not gmql.
        super(message);
    }

}
