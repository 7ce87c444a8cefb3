/*
 * Converts tab-separated metadata part files into one .gtf.meta file per sample through
 * Pig2MetaManager. Each row holds a sample id, an attribute and a value. The tests check the file
 * contents and the returned paths. The first test covers merging across parts, duplicate rows, a
 * row with a non-numeric id, and closing the inputs. The second covers an output folder that does
 * not exist yet.
 */
package orchestrator.scripts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Pig2MetaManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesSortedDistinctPairsPerSampleAcrossParts() throws Exception {
        Path in = tmp.newFolder("RES_meta").toPath(), out = tmp.newFolder("out").toPath();
        // The repeated cell K562 row for sample 1 must appear only once, and the row with id x
        // must not produce a file.
        Files.write(in.resolve("part-r-00000"), "1\tcell\tK562\n1\tprovider\tUCSC\n1\tcell\tK562\nx\tbad\tline\n2\tb\tv\n".getBytes());
        Files.write(in.resolve("part-r-00001"), "1\tantibody\tCTCF\n1\tcell\tHeLa\n".getBytes());

        List<String> files = new Pig2MetaManager(in.toString()).convertAllFiles(out.toString());
        assertEquals(Set.of(out + "/RES_1.gtf.meta", out + "/RES_2.gtf.meta"), new HashSet<>(files));
        assertEquals(Set.of("RES_1.gtf.meta", "RES_2.gtf.meta"), Set.of(out.toFile().list()));
        // Pairs from both parts are merged and sorted by attribute, then by value, so cell HeLa
        // comes before cell K562.
        assertEquals("antibody\tCTCF\ncell\tHeLa\ncell\tK562\nprovider\tUCSC\n",
                new String(Files.readAllBytes(out.resolve("RES_1.gtf.meta"))));
        assertEquals("b\tv\n", new String(Files.readAllBytes(out.resolve("RES_2.gtf.meta"))));
        // The part files are closed once they are read.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(fd.getCanonicalPath().startsWith(in.toRealPath().toString()));
        }
    }

    @Test
    public void writesThroughTheFileSystemWhenTheLocalFolderIsMissing() throws Exception {
        // The output folder is never created here, so the conversion must create it.
        Path in = tmp.newFolder("RES_meta").toPath(), out = tmp.getRoot().toPath().resolve("missing");
        Files.write(in.resolve("part-r-00000"), "1\tcell\tK562\n".getBytes());

        assertEquals(List.of(out + "/RES_1.gtf.meta"), new Pig2MetaManager(in.toString()).convertAllFiles(out.toString()));
        assertEquals("cell\tK562\n", new String(Files.readAllBytes(out.resolve("RES_1.gtf.meta"))));
    }
}
