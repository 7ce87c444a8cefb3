package orchestrator.services;

/**
 * This class is used to have a uniform way to propagate errors in the web services
 * <p>
 * A GQLServiceException will be converted into a proper XML response by {@link GQLServiceExceptionMapper}. Any other
 * exception reaching the mapper is logged and wrapped into a GQLServiceException carrying a generic message.
 */

public class GQLServiceException extends Exception
{
	/**
	 * Exceptions are Serializable, so a fixed version id is kept.
	 */
	private static final long serialVersionUID = 1L;

	public GQLServiceException()
	{
		super();
	}
	
	public GQLServiceException(String message)
	{
		super(message);
	}

	/**
	 * Only the message text goes into the response body. It is null after the no-argument
	 * constructor.
	 */
	public GQLServiceExceptionWrapper getMessageWrapped()
	{
		return new GQLServiceExceptionWrapper(getMessage());
	}
}
