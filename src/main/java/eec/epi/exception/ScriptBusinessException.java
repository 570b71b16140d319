/*
 * RatingException subtype marked @ApplicationException(rollback = true): the EJB container passes
 * it to callers unwrapped and rolls back the current transaction.
 */
package eec.epi.exception;

import javax.ejb.ApplicationException;

import org.cyberix.admin.exception.RatingException;

@ApplicationException(rollback = true)
public class ScriptBusinessException extends RatingException {

    private static final long serialVersionUID = 1L;

    public ScriptBusinessException(String message) {
        super(message);
    }

}
