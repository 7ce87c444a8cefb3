package orchestrator.scripts;

import orchestrator.services.GQLServiceException;

/**
 * 
 * {@link NoJobsFoundException} exception is raised when no jobs are found.
 *
 */
public class NoJobsFoundException extends GQLServiceException{

    /**
     * Default exception constructor.
     */
    public NoJobsFoundException() {
    }

    /**
     * Creates an instance with a custom message.
     *
     * @param message The message to display for this exception.
     */
    public NoJobsFoundException(String message) {
        // The message is passed to GQLServiceException as given. The no-argument form supplies
        // none.
        super(message);
    }
    
}
