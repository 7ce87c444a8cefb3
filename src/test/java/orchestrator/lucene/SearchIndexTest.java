/*
 * Builds one index from three metadata files and checks that searching a term returns the ids of
 * the samples whose metadata match it. Each buildInMemIndex call gets the directory from the call
 * before, so every sample ends up in the same index.
 */
package orchestrator.lucene;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.lucene.store.Directory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SearchIndexTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void searchReturnsIdsOfMatchingSamples() throws Exception {
        String[] metas = {"cell\tK562\nprovider\tUCSC\n", "provider\tBroad\n", "cell\tHeLa\nprovider\tUCSC\n"};
        Directory dir = null;
        // The first call gets null for the directory. Ids are i + 1, so the three files get ids 1
        // to 3.
        for (int i = 0; i < metas.length; i++) {
            File f = tmp.newFile(i + ".meta");
            Files.write(f.toPath(), metas[i].getBytes());
            dir = LuceneIndex.buildInMemIndex(f, i + 1, dir, false);
        }
        SearchIndex search = new SearchIndex("r", "h", "u", "LOCAL", "");
        // Only the first and third files have provider UCSC, which gives ids 1 and 3. The result
        // is sorted because its order is not part of the check.
        assertEquals(List.of(1, 3), search.SearchLuceneIndex("provider_ucsc", "u", dir).stream().sorted().toList());
        // A term that matches no sample gives an empty list, not null.
        assertEquals(List.of(), search.SearchLuceneIndex("provider_encode", "u", dir));
    }
}
