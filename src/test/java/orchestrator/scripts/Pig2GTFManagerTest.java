/*
 * Feeds two part files of comma-separated region rows to Pig2GTFManager and checks that it writes
 * one GTF file per sample id. Each file is named from the schema name and the id, and rows for the
 * same id are merged across parts. The schema set through setAndConvertGQLSchema supplies the
 * attribute names, and the dot in p.value comes out as an underscore.
 */
package orchestrator.scripts;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import orchestrator.entities.GMQLSchema;
import orchestrator.entities.GMQLSchemaField;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Pig2GTFManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void convertsPartsToOneMergedGtfFilePerSample() throws Exception {
        File in = tmp.newFolder("RES_exp"), out = tmp.newFolder("out");
        // Each row holds the sample id, chromosome, start, stop, strand, and the attribute tuple
        // in schema order. For example, "1,1,99,200" becomes chr1 with start 100 and end 200: the
        // start gains one and the end stays. An empty score is written as ".", and a___b is
        // written as "a, b".
        Files.write(in.toPath().resolve("part-r-00000"), ("1,1,99,200,+,(5.0,p1,0.01)\n1,2,9,20,-,(,p2,0.5)\n"
                + "2,X,0,10,-,(,a___b,1e-3)\n").getBytes());
        Files.write(in.toPath().resolve("part-r-00001"), "2,3,4,8,+,(2,c,0.2)\n".getBytes());
        GMQLSchema schema = new GMQLSchema();
        schema.setSchemaName("RES");
        schema.setFields(new ArrayList<>(List.of(new GMQLSchemaField("score", "FLOAT"),
                new GMQLSchemaField("name", "STRING"), new GMQLSchemaField("p.value", "DOUBLE"))));
        Pig2GTFManager manager = new Pig2GTFManager(in.getPath());
        manager.setAndConvertGQLSchema(schema);

        String o = out.getPath() + File.separator;
        // The returned set holds the full path of each file written.
        assertEquals(Set.of(o + "RES_1.gtf", o + "RES_2.gtf"), manager.convertAllFiles(out.getPath()));
        assertEquals(Set.of("RES_1.gtf", "RES_2.gtf"), Set.of(out.list()));
        // The score field fills the GTF score column, and the other fields become quoted
        // attributes. The source column is the file's sample name.
        assertEquals(List.of("chr1\tRES_1\tGMQL-region\t100\t200\t5.0\t+\t.\tname \"p1\"; p_value \"0.01\";",
                "chr2\tRES_1\tGMQL-region\t10\t20\t.\t-\t.\tname \"p2\"; p_value \"0.5\";"), lines(o + "RES_1.gtf"));
        assertEquals(List.of("chr3\tRES_2\tGMQL-region\t5\t8\t2\t+\t.\tname \"c\"; p_value \"0.2\";",
                "chrX\tRES_2\tGMQL-region\t1\t10\t.\t-\t.\tname \"a, b\"; p_value \"1e-3\";"), lines(o + "RES_2.gtf"));
    }

    /**
     * The lines are sorted because the order of rows inside a file is not checked.
     */
    static List<String> lines(String file) throws Exception {
        List<String> l = new ArrayList<>(Files.readAllLines(Paths.get(file)));
        Collections.sort(l);
        return l;
    }
}
