/*
 * Starts an in-process Jersey server with one resource whose two endpoints throw, registered
 * together with GQLServiceExceptionMapper, and checks the response each exception becomes.
 * NoJobsFoundException becomes a 400 XML error carrying its message. Any other exception becomes a
 * 500 with a fixed message in place of its own text.
 */
package orchestrator.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.test.JerseyTest;
import org.junit.Test;

import orchestrator.scripts.NoJobsFoundException;

public class GQLServiceExceptionMapperTest extends JerseyTest {

    @Path("r")
    public static class Res {
        @GET @Path("svc")
        public String svc() throws NoJobsFoundException {
            throw new NoJobsFoundException("no jobs for x");
        }

        @GET @Path("other")
        public String other() {
            throw new IllegalStateException("secret detail");
        }
    }

    @Override
    protected Application configure() {
        // Without the mapper in this config, Jersey's default handling would produce the
        // responses.
        return new ResourceConfig(Res.class, GQLServiceExceptionMapper.class);
    }

    @Test
    public void serviceExceptionIsXmlBadRequestWithItsMessage() {
        Response r = target("r/svc").request().get();
        assertEquals(400, r.getStatus());
        assertEquals(MediaType.APPLICATION_XML_TYPE, r.getMediaType());
        // endsWith allows text such as an XML declaration before the error element.
        assertTrue(r.readEntity(String.class).endsWith("<error><message>no jobs for x</message></error>"));
    }

    @Test
    public void otherExceptionIsServerErrorWithGenericMessageOnly() {
        Response r = target("r/other").request().get();
        assertEquals(500, r.getStatus());
        String body = r.readEntity(String.class);
        // The body ends with the generic message, not the exception's own text.
        assertTrue(body, body.endsWith("<error><message>Internal server error</message></error>"));
    }
}
