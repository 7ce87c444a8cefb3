/*
 * Thrown by Utilities.showexeOutput when the collected output mentions stored 0 records. As a
 * GMQLExecutionException, it is caught wherever those are.
 */
package orchestrator.scripts;

/**
 * Raised when a run of a GMQL-PIG script stored no records; the message holds the run's output.
 */
public class GMQLSelectEmptyException extends GMQLExecutionException {

    public GMQLSelectEmptyException() {
    }

    public GMQLSelectEmptyException(String message) {
        super(message);
    }
}
