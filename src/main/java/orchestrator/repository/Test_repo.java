/*
 * A manual entry point that asks the repository singleton for user1's repository tree with file
 * type ANY and discards the result.
 */
package orchestrator.repository;

import java.io.IOException;

public class Test_repo {
    
    public static void main(String[] args) throws IOException {
        GMQLRepository gq = GMQLRepository.getInstance();
        gq.getRepositoryTree("user1", GMQLFileTypes.ANY);
    }
    
}
