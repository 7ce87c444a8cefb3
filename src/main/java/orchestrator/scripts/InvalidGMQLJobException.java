package orchestrator.scripts;

import orchestrator.services.GQLServiceException;

/**
 * {@link InvalidGMQLJobException} exception thrown when the GMQL job is not
 * present in the system.
 *
 */
public class InvalidGMQLJobException extends GQLServiceException{

    /**
     * Default exception constructor.
     */
    public InvalidGMQLJobException() {
    }

    /**
     * Creates an instance with a custom message.
     *
     * @param message The message to display for this exception.
     */
    public InvalidGMQLJobException(String message) {
        // The message is passed to GQLServiceException as given. The no-argument form supplies
        // none.
        super(message);
    }
    
}
