/*
 * Checks that the entity classes marshal to the exact XML expected and read back unchanged. The
 * first test covers an attribute list and an experiment id list in the NS namespace, both of which
 * come out sorted. The second writes a schema collection to a temporary file and parses it back.
 */
package orchestrator.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import org.junit.Test;

public class EntitiesXmlTest {

    private static final String NS = "http://genomic.elet.polimi.it/entities";

    private static String xml(JAXBContext ctx, Object o) throws Exception {
        Marshaller m = ctx.createMarshaller();
        // JAXB_FRAGMENT drops the XML declaration, so the result compares exactly with the
        // expected strings.
        m.setProperty(Marshaller.JAXB_FRAGMENT, true);
        StringWriter w = new StringWriter();
        m.marshal(o, w);
        return w.toString();
    }

    @Test
    public void listsMarshalSortedInTheNamespaceAndRoundTrip() throws Exception {
        JAXBContext ctx = JAXBContext.newInstance(AttributeList.class, ExperimentIdList.class);
        // The attributes go in unsorted: cell K562, antibody CTCF, cell HeLa.
        String attrs = xml(ctx, new AttributeList(new ArrayList<>(Arrays.asList(
                new Attribute("cell", "K562"), new Attribute("antibody", "CTCF"), new Attribute("cell", "HeLa")))));
        // The expected order follows Attribute.getComparator: antibody first, then the two cell
        // entries by value, HeLa before K562.
        assertEquals("<attributeList xmlns=\"" + NS + "\">"
                + "<attribute><name>antibody</name><value>CTCF</value></attribute>"
                + "<attribute><name>cell</name><value>HeLa</value></attribute>"
                + "<attribute><name>cell</name><value>K562</value></attribute></attributeList>", attrs);
        // Unmarshalling and then marshalling again must give the same text, so nothing is lost or
        // reordered.
        assertEquals(attrs, xml(ctx, ctx.createUnmarshaller().unmarshal(new StringReader(attrs))));

        String ids = xml(ctx, new ExperimentIdList(new ArrayList<>(Arrays.asList("exp2", "exp1"))));
        // The ids come out as exp1 then exp2, and the count attribute equals the list size, 2. The
        // element name is spelled experiementId in the XML.
        assertEquals("<experimentIdList count=\"2\" xmlns=\"" + NS + "\">"
                + "<experiementId>exp1</experiementId><experiementId>exp2</experiementId></experimentIdList>", ids);
        ExperimentIdList back = (ExperimentIdList) ctx.createUnmarshaller().unmarshal(new StringReader(ids));
        // Reading back restores both the count and the sorted ids.
        assertEquals(2, back.getCount());
        assertEquals(Arrays.asList("exp1", "exp2"), back.getExperimentIds());
    }

    @Test
    public void schemaCollectionFileRoundTrip() throws Exception {
        GMQLSchema s = new GMQLSchema();
        // No schema type is set, so the written gmqlSchema element has no type attribute.
        s.setSchemaName("peaks");
        s.getFields().add(new GMQLSchemaField("score", "DOUBLE"));
        GMQLSchemaCollection c = new GMQLSchemaCollection();
        c.setCollectionName("coll");
        c.getSchemaList().add(s);
        Path f = Files.createTempFile("coll", ".schema");
        c.bindGMQLSchemaCollection(f);
        // The field name becomes the element text and its type an attribute, as GMQLSchemaField
        // maps them.
        assertTrue(Files.readString(f).contains("<field type=\"DOUBLE\">score</field>"));
        GMQLSchema back = GMQLSchemaCollection.parseGQLSchemaCollection(f).getSchemaList().get(0);
        assertEquals("peaks", back.getSchemaName());
        assertEquals("score", back.getFields().get(0).getFieldName());
        assertEquals("DOUBLE", back.getFields().get(0).getFieldType());
        // Reached only when every assertion passed, so a failing run leaves the temporary file in
        // place.
        Files.delete(f);
    }
}
