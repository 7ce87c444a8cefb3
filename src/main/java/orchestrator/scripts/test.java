/*
 * Manual driver that parses a stored schema collection and indexes its schemas by name. It then
 * derives a variable name and a suffix from a result directory name, and converts that directory's
 * part files into an output directory with Pig2GTFManager. The first schema of the collection is
 * the one passed to the converter.
 */
package orchestrator.scripts;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.JAXBException;

import orchestrator.entities.GMQLSchema;
import orchestrator.entities.GMQLSchemaCollection;

public class test {

    public static void main(String[] args) throws IOException {

        // Schema parsing and missing-file errors are logged; any other IOException leaves main.
        try {
            GMQLSchemaCollection schemas = GMQLSchemaCollection.parseGQLSchemaCollection(
                    Paths.get("/home/gql_repository/data/jdoe/queries/translated/"
                            + "job_example33_jdoe_20141008_122417/"
                            + "job_example33_jdoe_20141008_122417_TF_res.schema"));

            Map<String, GMQLSchema> var_to_schema = new HashMap<>();
            for (GMQLSchema schema : schemas.getSchemaList()) {
                var_to_schema.put(schema.getSchemaName(), schema);
            }

            String dirName = "/home/gql_repository/data/jdoe/regions/"
                    + "job_example33_jdoe_20141008_122417/TF_res/" + "TF_res_exp";

            // varName keeps everything before the last underscore, including the leading path,
            // while id gets the part after it, "exp" here.
            String varName = dirName.substring(0, dirName.lastIndexOf("_"));

            String id = dirName.substring(dirName.lastIndexOf("_") + 1);

            GMQLSchema schema = var_to_schema.get(varName);

            Pig2GTFManager gtfManager = new Pig2GTFManager(dirName);

            gtfManager.setSchema(schemas.getSchemaList().get(0));

            gtfManager.convertAllFiles("/home/jdoe/example2dataInGTF/");
        } catch (JAXBException ex) {
            Logger.getLogger(test.class.getName()).log(Level.SEVERE, null, ex);
        } catch (FileNotFoundException ex) {
            Logger.getLogger(test.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
