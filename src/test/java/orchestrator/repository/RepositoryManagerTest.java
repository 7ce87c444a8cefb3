/*
 * Tests dataset creation in one user's repository. setUp empties the user's local and HDFS
 * repository folders, then writes a schema, two region samples and a metadata file for the first
 * sample only. create hands all of these to CreateDS. The tests check three things: invalid or
 * taken names throw GMQLNotValidDatasetNameException, the schema and repository tree are recorded,
 * and a copy to the HDFS folder carries the samples and their metadata.
 */
package orchestrator.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import orchestrator.datasets.GMQLNotValidDatasetNameException;
import orchestrator.util.Utilities;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RepositoryManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    static final String U = "repouser";
    RepositoryManagerV1 repo = new RepositoryManagerV1(U);
    Path schema, s1, s2;

    @Before
    public void setUp() throws Exception {
        // Emptying both folders before each test means a dataset made by an earlier run, such as
        // ds_1, cannot count as a duplicate.
        Utilities.getInstance().deleteFromLocalFSRecursive(Utilities.getInstance().RepoDir + U);
        Utilities.getInstance().deleteFromLocalFSRecursive(Utilities.getInstance().HDFSRepoDir + U);
        schema = Files.write(tmp.getRoot().toPath().resolve("in.schema"), "<schema/>".getBytes());
        s1 = Files.write(tmp.getRoot().toPath().resolve("s_1.gtf"), "chr1\t.\t.\t1\t2\n".getBytes());
        s2 = Files.write(tmp.getRoot().toPath().resolve("s_2.gtf"), "chr2\t.\t.\t3\t4\n".getBytes());
        // Only the first sample gets metadata, which is why the HDFS listing below has no
        // s_2.gtf.meta.
        Files.write(Paths.get(s1 + ".meta"), "cell\tK562\n".getBytes());
    }

    void create(String name, boolean toHDFS) throws Exception {
        repo.CreateDS(U, name, schema.toString(), "LOCAL", List.of(s1.toString(), s2.toString()), "q.gmql", toHDFS, false);
    }

    /**
     * fail is reached only if CreateDS accepts the name. Its AssertionError is not caught here, so
     * only the expected refusal passes.
     */
    void refused(String name) throws Exception {
        try {
            create(name, false);
            fail(name);
        } catch (GMQLNotValidDatasetNameException expected) {
        }
    }

    @Test
    public void createDSRecordsValidNewNamesOnly() throws Exception {
        refused("what$-<");
        create("ds_1", false);
        // The same name is refused once the dataset exists.
        refused("ds_1");
        assertEquals("<schema/>", new String(Files.readAllBytes(
                Paths.get(Utilities.getInstance().RepoDir + U + "/schema/ds_1.schema"))));
        // The tree lists the dataset name, then each sample's full path on its own tab-indented
        // line, in the order the samples were given.
        assertEquals("ds_1\n\t" + s1 + "\n\t" + s2 + "\n", GMQLRepository.getInstance().getRepositoryTree(U, GMQLFileTypes.ANY));
    }

    @Test
    public void createDSToHDFSCopiesSamplesAndMeta() throws Exception {
        create("hds", true);
        // Files ending in .crc are left out, so only data and metadata files are compared.
        String[] copied = new File(Utilities.getInstance().HDFSRepoDir + U + "/regions/hds").list((d, n) -> !n.endsWith(".crc"));
        assertEquals(List.of("s_1.gtf", "s_1.gtf.meta", "s_2.gtf"), List.of(copied).stream().sorted().toList());
        assertEquals("cell\tK562\n", new String(Files.readAllBytes(
                Paths.get(Utilities.getInstance().HDFSRepoDir + U + "/regions/hds/s_1.gtf.meta"))));
    }
}
