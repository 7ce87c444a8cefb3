/*
 * Names the timed phases of a run, and gives each phase a display label.
 */
package orchestrator.entities;

public enum TimePhase {
    EXECUTION("Execution Time"),
    TRANSLATION ("Translation Time"),
    CONVERSION ("Conversion Time"),
    TOTAL("Total Elapsed Time");
    
    private final String type;  
   
    private TimePhase(String s) {
        type = s;
    }

    /**
     * Returns that label; for example, TOTAL gives Total Elapsed Time.
     */
    public String getExtension()
    {
        return  type;
    }
    
}
