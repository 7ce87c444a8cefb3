/*
 * JAX-RS provider registered for every Exception type, so each exception leaving a resource
 * becomes an HTTP response whose body is a GQLServiceExceptionWrapper.
 */
package orchestrator.services;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps exceptions to wrapped error responses; a {@link GQLServiceException} becomes an XML bad request.
 */

@Provider
public class GQLServiceExceptionMapper implements ExceptionMapper<Exception>
{
	private static final Logger logger = LoggerFactory.getLogger(GQLServiceExceptionMapper.class);

	@Override
	public Response toResponse(Exception exc)
	{	
		if (exc instanceof GQLServiceException)
		{
			return Response.status(Response.Status.BAD_REQUEST).
					entity(((GQLServiceException)exc).getMessageWrapped()).
					type(MediaType.APPLICATION_XML_TYPE).
					build();
		}
		else
		{
			logger.error("Unhandled exception in web service", exc);
			// Status 500 with a fixed message, so the exception's own text reaches only the log;
			// no media type is set on this response.
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new GQLServiceException("Internal server error").getMessageWrapped()).build();
		}
	}
}
