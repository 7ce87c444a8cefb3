/*
 * Builds a Lucene index of sample metadata in memory, one call per sample, so that SearchIndex can
 * find samples by an exact attribute-value term. Each call reads a tab-separated meta file from
 * HDFS or the local disk, turns every line into a term of the meta field and stores the sample id
 * beside those terms. Passing the returned directory back in puts several samples in one index.
 * Each call opens and closes its own writer, which commits the document before returning.
 */
package orchestrator.lucene;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import orchestrator.util.Utilities;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.apache.lucene.store.Directory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Indexes the metadata of samples: one document a sample, holding its id and each of its
 * attribute-value pairs as the term "attribute_value".
 */
public class LuceneIndex {

    private static final Logger logger = LoggerFactory.getLogger(LuceneIndex.class);

    static final String ID_FIELD = "id";
    static final String META_FIELD = "meta";

    /**
     * Adds the document of sample id, read from its meta file, to dir, or to a new in-memory
     * directory when dir is null, and returns that directory.
     *
     * @param fromHDFS read the meta file from HDFS instead of the local disk
     */
    public static Directory buildInMemIndex(File metaFile, int id, Directory dir, boolean fromHDFS) {
        // When a directory is given, the writer adds to the index already there rather than
        // replacing it, because the default config creates or appends.
        Directory index = dir == null ? new ByteBuffersDirectory() : dir;
        // The input stream is opened first. If that fails, the writer is never created and the
        // directory is returned unchanged, or empty and new when dir was null.
        try (InputStream in = fromHDFS
                ? FileSystem.get(Utilities.getInstance().gethdfsConfiguration()).open(new Path(metaFile.getPath()))
                : Files.newInputStream(metaFile.toPath());
                IndexWriter writer = new IndexWriter(index, new IndexWriterConfig())) {
            Document doc = new Document();
            // StringField keeps the whole value as one untokenized term. The id is stored so that
            // a search can read it back.
            doc.add(new StringField(ID_FIELD, String.valueOf(id), Field.Store.YES));
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                // Splitting at the first tab only lets the value hold further tabs. Lines with no
                // tab, empty lines included, add nothing.
                String[] pair = line.split("\t", 2);
                if (pair.length == 2) {
                    // Not stored: the term serves only for matching.
                    doc.add(new StringField(META_FIELD, term(pair[0], pair[1]), Field.Store.NO));
                }
            }
            writer.addDocument(doc);
        } catch (IOException ex) {
            // Failures are logged, not thrown, so the caller always gets a directory back,
            // possibly without this sample.
            logger.error("Cannot index " + metaFile + ": " + ex.getMessage(), ex);
        }
        return index;
    }

    /**
     * Trims both parts and lowercases the joined term, so the line " Cell " tab "K562" becomes
     * cell_k562. SearchIndex lowercases its query the same way, so the two meet.
     */
    static String term(String attribute, String value) {
        return (attribute.trim() + "_" + value.trim()).toLowerCase();
    }
}
