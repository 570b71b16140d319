/*
 * Logs a job failure with a message formatted by SLF4J. If the deepest cause is a
 * BusinessException, only the message and that cause's toString are logged; otherwise the full
 * throwable is logged with its stack trace.
 */
package org.cyberix.admin.job;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.cyberix.admin.exception.BusinessException;
import org.slf4j.Logger;
import org.slf4j.helpers.MessageFormatter;

public final class JobErrorLogger {

	private JobErrorLogger() {
	}

	public static void error(Logger jobLogger, Throwable throwable, String messagePattern, Object... arguments) {
		String message = MessageFormatter.arrayFormat(messagePattern, arguments).getMessage();
		Throwable rootCause = throwable;
		// Identity set guards against cyclic cause chains
		Set<Throwable> inspectedCauses = Collections.newSetFromMap(new IdentityHashMap<>());
		inspectedCauses.add(rootCause);
		while (rootCause.getCause() != null) {
			rootCause = rootCause.getCause();
			if (!inspectedCauses.add(rootCause)) {
				// A repeated cause means the chain loops, so the full throwable is logged instead
				// of a root cause.
				jobLogger.error(message, throwable);
				return;
			}
		}
		if (rootCause instanceof BusinessException) {
			jobLogger.error("{}: {}", message, rootCause.toString());
		} else {
			jobLogger.error(message, throwable);
		}
	}
}
