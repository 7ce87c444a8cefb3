/*
 * Runs Pig scripts for a job in one of two ways: inside this process through a PigServer in batch
 * mode, or by starting the pig command as a child process. The constructor creates the server for
 * MapReduce or local mode. registerScript stores the script path and parameters; execute then
 * submits them as one batch, and executepig and exec build command lines from them. Both
 * command-line methods need an earlier registerScript call with a non-null map, because they
 * iterate params.
 */
package orchestrator.optimizer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import orchestrator.util.StreamGobbler;
import orchestrator.util.Utilities;

import org.apache.pig.ExecType;
import org.apache.pig.PigServer;
import org.apache.pig.backend.executionengine.ExecJob;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OptimizerManager {
    
    /**
     * Set in the constructor. Any failure there is rethrown, so this field is not null once the
     * constructor returns.
     */
    private PigServer pigServer = null;
    private List<ExecJob> ExecMRJobs = null;
    private Logger logger;
    private String jobID;
    /**
     * Upper-cased in the constructor. exec compares it with LOCAL, and executepig passes it to -x
     * unchanged.
     */
    private String execType; 
    /**
     * Set by registerScript; until then it holds the empty string.
     */
    private String scriptURI;
    private Map<String,String> params;
    
    public OptimizerManager()
    {   
        // Defaults to cluster execution with the job name test.
        this("MAPREDUCE","test");
    }
    
    public OptimizerManager(String execType,String JobId)
    {
        logger = LoggerFactory.getLogger(OptimizerManager.class);
        this.scriptURI ="";
        this.params = null;
        this.jobID = JobId;
        // A null execType throws here, before the try block is reached.
        this.execType = execType.toUpperCase();
        try {
            logger.info(JobId + "\n\n");
            // The test uses the upper-cased field, so "mapreduce" selects the cluster engine too.
            if (this.execType.equals("MAPREDUCE"))
            {
                logger.info("Hadoop core full path: "+Utilities.getInstance().CoreConfigurationFiles); 
                logger.info("Hadoop HDFS full path: "+Utilities.getInstance().HDFSConfigurationFiles);
                pigServer = new PigServer(ExecType.MAPREDUCE,Utilities.getInstance().gethdfsConfiguration()); 
            }else
                this.pigServer = new PigServer(ExecType.LOCAL);
            // In batch mode, registered statements wait in a queue until executeBatch runs them
            // together.
            this.pigServer.setBatchOn();
            this.pigServer.debugOff();
            this.pigServer.setJobName(JobId);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            // Wraps the failure in an unchecked exception, so the constructor does not return a
            // manager without a server.
            throw new RuntimeException(ex);
        }
    }

    public boolean registerScript(String scriptUrl,Map<String,String> params)
    {
        try {
            this.scriptURI = scriptUrl;
            this.params = params;
            
            // A null map goes through the one-argument overload, which records the script but
            // leaves params null.
            if(params == null)
            {
                 return this.registerScript(scriptUrl);
            }
            
            // An IOException is logged and reported as false instead of being thrown.
            this.pigServer.registerScript(scriptUrl,params);
        
            return true;
        } catch (IOException ex) {
             logger.error(ex.getMessage(), ex);
             return false;
        }
    }
    public boolean registerScript(String scriptUrl)
    {
        try {
            this.scriptURI = scriptUrl;
            this.pigServer.registerScript(scriptUrl);
        
            return true;
        } catch (IOException ex) {
             logger.error(ex.getMessage(), ex);
             return false;
        }
    }
    public boolean execute()
    {
        try {
            // Runs all queued statements and keeps the returned jobs.
            this.ExecMRJobs = pigServer.executeBatch();
        return true;
        } catch (IOException ex) {
             logger.error(ex.getMessage(), ex);
             return false;
        }
        
    }
    /**
     * Releases the in-process server; exec and executepig do not use that server.
     */
    public void shutdownServer()
    {
        this.pigServer.shutdown();
    }

    /**
     * Starts pig as a child process with the stored mode, script and parameters, copies both of
     * its streams to standard output, and returns true only if the exit code is 0.
     */
    public boolean executepig() {
        try {
            StringBuilder parameters = new StringBuilder();
            List<String> cmdArray = new ArrayList<String>();
            cmdArray.add("pig");
            cmdArray.add("-x");
            cmdArray.add(this.execType);
            cmdArray.add("-f");
            cmdArray.add(scriptURI);
            for (Map.Entry<String, String> entry : this.params.entrySet()) {
                // parameters is used only for the logged command text. The process receives
                // cmdArray as separate arguments, so key x with value a b arrives as the single
                // argument x=a b.
                parameters.append(" -p " + entry.getKey() + "=" + entry.getValue() + " ");
                cmdArray.add("-p");
                cmdArray.add(entry.getKey() + "=" + entry.getValue());
            }
            String command = "pig -x "+this.execType+" -f "+scriptURI + parameters;
            logger.debug(command);
            Process p = Runtime.getRuntime().exec(cmdArray.toArray(new String[cmdArray.size()]));        
                        
            StreamGobbler errorGobbler = new StreamGobbler(p.getErrorStream(), "", System.out);            
            StreamGobbler outputGobbler = new StreamGobbler(p.getInputStream(), "", System.out);
                
            // kick them off
            errorGobbler.start();
            outputGobbler.start();

            // The gobblers drain both pipes while this waits, so a full pipe cannot stall the
            // child. The joins below make sure the last output has been copied before the result
            // is returned.
            int exitVal = p.waitFor();

            // wait until both streams are fully consumed
            errorGobbler.join();
            outputGobbler.join();
            System.out.println("GMQL PIG Execution Success: "+(exitVal == 0 ));
            return exitVal == 0 ;
        } catch (IOException | InterruptedException e) {
            logger.error(e.getMessage(), e);
            return false;
        }
        }
    
    /**
     * Works like executepig, but passes the mode as LOCAL only when execType equals LOCAL, and
     * MAPREDUCE for any other value. Its output goes to in-memory buffers, handed to the gobblers
     * with ERROR > and GMQL > prefixes.
     */
    public boolean exec(){
        // %S upper-cases its argument, so a job id abc is logged as ABC.
        logger.info(String.format("Executing: %S ExecType: %S", jobID,execType));
        // Starts at 1, so an exception thrown before waitFor returns leads to false.
        int executionExitValue = 1;
        // Builds the list with an anonymous subclass and an instance initializer. The mode value
        // follows -x.
        List<String> cmdArray = new ArrayList<String>()
        {{
                add("pig");
                add("-f");
                add(scriptURI);
                add("-x");
                if(execType.equals("LOCAL"))
                    add("LOCAL");
                else
                {
                    add("MAPREDUCE");
                  
                }
        }};
        for (Map.Entry<String, String> entry : this.params.entrySet()) {
            cmdArray.add("-p");
            cmdArray.add(entry.getKey() + "=" + entry.getValue());
        }
        
        Runtime r = Runtime.getRuntime();
        OutputStream errorOs = new ByteArrayOutputStream();
        OutputStream outputOs = new ByteArrayOutputStream();
        Process proc;
        try {
                logger.info("CALLING Execution..");
                for (String str : cmdArray)
                    System.out.print(str+" ");
                System.out.println("");
                // toArray allocates a larger array when the one given is too small, so the
                // length-1 array still yields every argument.
                proc = r.exec(cmdArray.toArray(new String[1]));

                StreamGobbler errorGobbler = new StreamGobbler(proc.getErrorStream(), "ERROR > ", errorOs);            
                StreamGobbler outputGobbler = new StreamGobbler(proc.getInputStream(), "GMQL > ", outputOs);

                // kick them off
                errorGobbler.start();
                outputGobbler.start();
                logger.info("just before");
                executionExitValue = proc.waitFor();
                logger.info("Execution success: "+(executionExitValue == 0 ));
                // wait until both streams are fully consumed
                errorGobbler.join();
                outputGobbler.join();

        } catch (IOException | InterruptedException ex) {
            // The exception is only logged. The result stays false unless waitFor had already
            // returned 0 before the exception.
            logger.error(ex.getMessage(), ex);
        } 
        return executionExitValue == 0 ;
    } 
}
