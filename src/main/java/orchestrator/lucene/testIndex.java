/*
 * A manual entry point. It builds an in-memory Lucene index from three metadata files, passing
 * each call the directory returned by the call before. It then searches that index for one user
 * and prints the result.
 */
package orchestrator.lucene;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import orchestrator.util.Utilities;

import org.apache.lucene.store.Directory;

public class testIndex {
    public static void main (String[] args)
    {
      Directory dir =  LuceneIndex.buildInMemIndex(new File("/home/user1/data/1.bed.meta"), 1, null,false);
       dir =  LuceneIndex.buildInMemIndex(new File("/home/user1/data/2.bed.meta"), 1, dir,false);
       dir =  LuceneIndex.buildInMemIndex(new File("/home/user1/data/3.bed.meta"), 1, dir,false);
      SearchIndex searchandexecute = new SearchIndex(Utilities.getInstance().RepoDir,Utilities.getInstance().HDFSRepoDir,"user1", "LOCAL","");
      try {
          // Any exception from the search is logged at SEVERE level and is not rethrown.
          System.out.println(searchandexecute.SearchLuceneIndex("provider_ucsc", "user1",dir));
      } catch (Exception ex) {
          Logger.getLogger(testIndex.class.getName()).log(Level.SEVERE, null, ex);
      }
      
    }
    
}
