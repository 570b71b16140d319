/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.admin.job;

import java.util.List;
import java.util.concurrent.Future;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.dto.biztalk.response.BiztalkResponseDTO;
import org.cyberix.model.jobs.JobExecutionResultImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Helpers for job beans. */
public final class JobUtils {

    private static final Logger log = LoggerFactory.getLogger(JobUtils.class);

    private JobUtils() {
    }

    /** Waits for every future; a failed one is recorded as an error on the result. */
    public static void waitForFuturesToComplete(List<Future<String>> futures, JobExecutionResultImpl result, String jobName) {
        for (Future<String> future : futures) {
            try {
                future.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } catch (Exception e) {
                Throwable cause = e.getCause() == null ? e : e.getCause();
                log.error("{}: asynchronous work failed", jobName, cause);
                result.registerError(cause.getMessage());
            }
        }
    }

    /** Reads the JSON answer of Biztalk. */
    public static BiztalkResponseDTO createBiztalkResponseDto(String body) {
        try {
            return new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES).readValue(body, BiztalkResponseDTO.class);
        } catch (JsonProcessingException e) {
            throw new BusinessException("Unreadable Biztalk answer: " + e.getOriginalMessage());
        }
    }
}
