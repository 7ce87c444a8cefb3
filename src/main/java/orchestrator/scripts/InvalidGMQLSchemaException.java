package orchestrator.scripts;

import orchestrator.services.GQLServiceException;

/**
 * 
 * {@link InvalidGMQLSchemaException} raise when GMQL schema is not correct.
 *
 */
public class InvalidGMQLSchemaException extends GQLServiceException {

    /**
     * Default exception constructor.
     */
    public InvalidGMQLSchemaException() {
    }

    /**
     * Creates an instance with a custom message.
     *
     * @param message The message for the exception.
     */
    public InvalidGMQLSchemaException(String message) {
        // The message is passed to GQLServiceException as given. The no-argument form supplies
        // none.
        super(message);
    }

}
