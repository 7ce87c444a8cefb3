/*
 * A checked exception with an optional message, so any method that throws it must declare it and
 * its callers must handle it.
 */
package orchestrator.datasets;

public class GMQLNotValidDatasetNameException extends Exception{
    public GMQLNotValidDatasetNameException(){}
    public GMQLNotValidDatasetNameException(String message) {
        super(message);
    }
}
