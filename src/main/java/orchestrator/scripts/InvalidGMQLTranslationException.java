package orchestrator.scripts;

/**
 * 
 * {@link InvalidGMQLTranslationException} exception raised when the GQL query translation is not correct.
 *
 */
public class InvalidGMQLTranslationException extends GMQLExecutionException {

    /**
     * Default exception constructor.
     */
    public InvalidGMQLTranslationException() {
    }

    /**
     * Creates an instance with a custom message.
     *
     * @param message The message for the exception.
     */
    public InvalidGMQLTranslationException(String message) {
        // The GMQLTranslator path getters throw the no-argument form before a translation has
        // succeeded.
        super(message);
    }
}
