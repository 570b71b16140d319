/*
 * Starts an export job on a remote web service and waits for its answer. Subclasses call
 * executeRemoteJob with a job name, a service URL, a timeout and an inclusive date range. The
 * method checks these arguments first. It then POSTs a small JSON document and treats the call as
 * successful only when the service answers HTTP 200 with the exact text "<jobName> finished with
 * success !". Interruption, I/O failures and URIs that cannot be parsed all become
 * BusinessException.
 */
package org.cyberix.admin.jobBean;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.job.BaseJobBean;

public abstract class AbstractAs400ExportJobBean extends BaseJobBean {

	protected String executeRemoteJob(String jobName, String wsUrl, long requestTimeoutSeconds, LocalDate startDate,
			LocalDate endDate) throws BusinessException {
		if (wsUrl == null || wsUrl.isBlank() || requestTimeoutSeconds <= 0) {
			throw new BusinessException(
					"Le paramètre wsUrl est obligatoire et requestTimeoutSeconds doit être strictement positif");
		}
		if (startDate == null || endDate == null || startDate.isAfter(endDate)) {
			throw new BusinessException(
					"Les paramètres startDate et endDate sont obligatoires et startDate ne doit pas être postérieure à endDate");
		}

		// LocalDate renders in ISO yyyy-MM-dd form, so both dates go into the JSON as plain
		// strings.
		String requestBody = "{\"jobName\":\"" + jobName + "\",\"jobParameters\":{" + "\"startDate\":\"" + startDate
				+ "\"," + "\"endDate\":\"" + endDate + "\"}}";

		try {
			// URI.create throws IllegalArgumentException on bad syntax; the last catch block
			// reports that as an invalid configuration.
			URI uri = URI.create(wsUrl);
			// A relative URI has no host, and a non-HTTP scheme is rejected, so only absolute
			// HTTP(S) URLs reach the client.
			if ((!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme()))
					|| uri.getHost() == null) {
				throw new BusinessException("Le paramètre wsUrl doit être une URL HTTP(S) absolue");
			}

			// The 30-second connect timeout is fixed and separate from the caller's
			// requestTimeoutSeconds, which bounds the whole exchange.
			HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build();
			HttpRequest request = HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(requestTimeoutSeconds))
					.header("Content-Type", "application/json").header("Accept", "text/plain")
					.POST(HttpRequest.BodyPublishers.ofString(requestBody, StandardCharsets.UTF_8)).build();

			log.info("Lancement de {} via oc-job-compta pour la période inclusive {} -> {}", jobName, startDate,
					endDate);
			HttpResponse<String> response = client.send(request,
					HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
			// The body is trimmed before comparison. A 200 response with any other text still
			// counts as failure.
			if (response.statusCode() != 200
					|| !(jobName + " finished with success !").equals(response.body().trim())) {
				throw new BusinessException("Échec de l'export AS400 " + jobName + " : HTTP " + response.statusCode()
						+ " - " + response.body());
			}
			log.info("Export AS400 terminé : {}", response.body());
			return response.body();

		} catch (InterruptedException e) {
			// Restores the interrupt flag so that callers further up still see the interruption.
			Thread.currentThread().interrupt();
			throw new BusinessException(
					"Export AS400 interrompu ; vérifier l'exécution distante avant de réessayer", e);
		} catch (IOException e) {
			throw new BusinessException(
					"Échec de la requête d'export AS400 ; vérifier l'exécution distante avant de réessayer", e);
		} catch (IllegalArgumentException e) {
			throw new BusinessException("Configuration du service web d'export AS400 invalide", e);
		}
	}
}
