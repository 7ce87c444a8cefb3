/*
 * A subtype of GQLServiceException with an optional message, so callers can catch this case
 * separately from the parent type.
 */
package orchestrator.scripts;

import orchestrator.services.GQLServiceException;

public class GMQLExecutionException extends  GQLServiceException
    {
        public GMQLExecutionException(){}
        public GMQLExecutionException(String message)
        {
            super(message);
        }
    }
