/*
 * Looks up samples in a directory built by LuceneIndex, matching one exact meta term. It returns
 * the stored id of every sample that holds that term.
 */
package orchestrator.lucene;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.Directory;

/**
 * Searches the metadata index of a user's samples.
 */
public class SearchIndex {

    /**
     * The search reads only the directory handed to SearchLuceneIndex, so nothing here is kept.
     */
    public SearchIndex(String repoDir, String hdfsRepoDir, String username, String mode, String indexName) {
    }

    /**
     * Returns the ids of the samples whose metadata match the query, written attribute_value.
     */
    public List<Integer> SearchLuceneIndex(String query, String user, Directory dir) throws IOException {
        List<Integer> ids = new ArrayList<>();
        try (DirectoryReader reader = DirectoryReader.open(dir)) {
            IndexSearcher searcher = new IndexSearcher(reader);
            // The query is trimmed and lowercased like the indexed terms, so Cell_K562 finds
            // samples indexed from cell and K562. It is a single whole term, so partial words
            // never match.
            TermQuery termQuery = new TermQuery(new Term(LuceneIndex.META_FIELD, query.trim().toLowerCase()));
            // Asking for as many hits as there are documents returns every match. The floor of one
            // keeps the count positive, which Lucene requires, when the index is empty.
            for (ScoreDoc hit : searcher.search(termQuery, Math.max(1, reader.numDocs())).scoreDocs) {
                // Ids come in score order, not ascending order. Each stored id is parsed back from
                // the string LuceneIndex wrote.
                ids.add(Integer.valueOf(searcher.storedFields().document(hit.doc).get(LuceneIndex.ID_FIELD)));
            }
        }
        return ids;
    }
}
