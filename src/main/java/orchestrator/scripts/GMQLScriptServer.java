/*
 * Keeps one server object per process, made on first use by a synchronized getInstance. It holds a
 * thread-safe map from job id to GMQLJob, which the GMQLJob constructors fill.
 */
package orchestrator.scripts;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import orchestrator.repository.RepositoryManagerV1;
import orchestrator.util.Utilities;

/**
 * The process's one script server: it holds the jobs made in this process under their ids.
 */
public class GMQLScriptServer {

    private static GMQLScriptServer instance;

    /**
     * Registering a job whose id is already present replaces the earlier job.
     */
    private final Map<String, GMQLJob> jobs = new ConcurrentHashMap<>();

    private GMQLScriptServer() {
        // The user's folders must exist before any job of theirs runs.
        new RepositoryManagerV1(Utilities.Username).registerUser(Utilities.Username);
    }

    public static synchronized GMQLScriptServer getInstance() {
        if (instance == null) {
            instance = new GMQLScriptServer();
        }
        return instance;
    }

    public void registerJob(GMQLJob job) {
        jobs.put(job.getJobId(), job);
    }
}
