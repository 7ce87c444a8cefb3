/*
 * A manual entry point that registers a user through the repository manager, then prints a sample
 * name and whether it contains a dollar sign, which it does here.
 */
package orchestrator.repository;

public class test {
    
    public static void main(String[] args) {
        RepositoryManagerV1 v1 = new RepositoryManagerV1("user2");
        v1.registerUser("user2");
        String ds = "what$-<";
        System.out.println("ds = " + ds);
        
        System.out.println("ds = " + ds.contains("$"));
    }
    
}
