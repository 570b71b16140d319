/*
 * Serves a previously generated ZIP archive to the party that asked for it. download parses both
 * ids and loads the stored request through CompressedFileService. It then checks that the recorded
 * requester matches the caller and maps the request status to an error, or, for an active request,
 * streams the file found under the chroot directory. Every refusal goes through error, which wraps
 * the reason and the numeric HTTP status in a JSON body.
 */
package com.obroto.api;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.cyberix.api.BaseApi;
import org.cyberix.commons.utils.ParamBeanFactory;
import org.cyberix.service.CompressedFileService;

@Stateless
public class CompressedFileDownloadApi extends BaseApi {

    private static final String ZIP_DIRECTORY = "zip";
    private static final String ZIP_EXTENSION = ".zip";

    private static final String APPLICATION_ZIP = "application/zip";
    private static final String CONTENT_DISPOSITION = "Content-Disposition";

    private static final String STATUS_IN_CREATION = "IN_CREATION";
    private static final String STATUS_IN_PROGRESS = "IN_PROGRESS";
    private static final String STATUS_INACTIVE = "INACTIVE";
    private static final String STATUS_FAILED = "FAILED";
    private static final String STATUS_ACTIVE = "ACTIVE";

    private static final String ERR_001 = "ERR_001: Fichier expiré.";
    private static final String ERR_002 = "ERR_002: Fichier en cours de génération.";
    private static final String ERR_003 = "ERR_003:Le fichier n’a pas pu être généré.";

    private static final String ERR_004 = "ERR_004: Fichier inconnu";
    private static final String ERR_READ = "Erreur de lecture du fichier";

    @Inject private CompressedFileService compressedFileService;
    
    @Inject private ParamBeanFactory paramBeanFactory;
    
    /**
     * Returns 400 with ERR_004 for bad or unmatched ids, 400 with ERR_001, ERR_002 or ERR_003 for
     * expired, pending or failed requests, 500 with ERR_READ if the size cannot be read, and
     * otherwise 200 with the ZIP body.
     */
    public Response download(String id, String requesterId) {

        BigInteger fileId = toBigInteger(id);
        BigInteger requester = toBigInteger(requesterId);

        if (fileId == null || requester == null) {
            return error(ERR_004, Response.Status.BAD_REQUEST);
        }

        // 1. récupérer la demande
        CompressedFileService.CompressedFileInfo compressedFile = compressedFileService.findById(fileId);

        if (compressedFile == null || compressedFile.getRequesterId() == null) {
            return error(ERR_004, Response.Status.BAD_REQUEST);
        }

        // The stored requester id goes through the same parsing, so the comparison is numeric: a
        // stored "007" and a parameter "7" both become 7 and match.
        BigInteger idRequested = toBigInteger(compressedFile.getRequesterId());

        // strict ownership check between requester param and persisted demande
        if (idRequested == null || idRequested.compareTo(requester) != 0) {
            return error(ERR_004, Response.Status.BAD_REQUEST);
        }

        // 2. lecture du statut
        String status = compressedFile.getStatus();

        // The status is trimmed only for this blank check; the comparisons below are exact and
        // case-sensitive, so " ACTIVE" or "active" ends in ERR_004 at the final check.
        if (status == null || status.trim().isEmpty()) {
            return error(ERR_004, Response.Status.BAD_REQUEST);
        }

        // 3. cas métier selon le statut
        if (STATUS_INACTIVE.equals(status)) {
            return error(ERR_001, Response.Status.BAD_REQUEST);
        }
        if (STATUS_IN_PROGRESS.equals(status) || STATUS_IN_CREATION.equals(status)) {
            return error(ERR_002, Response.Status.BAD_REQUEST);
        }
        if (STATUS_FAILED.equals(status)) {
            return error(ERR_003, Response.Status.BAD_REQUEST);
        }

        // 4. si statut ACTIVE : téléchargement du ZIP
        if (!STATUS_ACTIVE.equals(status)) {
            return error(ERR_004, Response.Status.BAD_REQUEST);
        }

        String zipName = compressedFile.getFileName() + ZIP_EXTENSION;
        // For a file name abc this resolves to <chroot dir>/zip/abc.zip, and the same zipName is
        // offered to the client in Content-Disposition.
        Path path = Paths.get(paramBeanFactory.getChrootDir(), ZIP_DIRECTORY, zipName);

        // Files.isReadable is false both for a missing file and for one the process cannot read,
        // so both cases give a 400 with ERR_004 rather than a server error.
        if (!Files.isReadable(path)) {
            log.error("COL-19933 : ZIP introuvable ou illisible pour la demande {} : {}", fileId, path);
            return error(ERR_004, Response.Status.BAD_REQUEST);
        }

        long size;
        try {
            // The size is read before the response is built so that Content-Length can be sent.
            size = Files.size(path);
        } catch (IOException e) {
            log.error("COL-19933 : lecture impossible de " + path, e);
            return error(ERR_READ, Response.Status.INTERNAL_SERVER_ERROR);
        }

        // Streaming : on ne charge PAS le zip entier en memoire
        StreamingOutput zipStream = (OutputStream output) -> Files.copy(path, output);

        // The lambda runs only when the container writes the body, after this method has returned,
        // so Files.copy failures surface during writing.
        return Response.ok(zipStream, APPLICATION_ZIP)
                .header(CONTENT_DISPOSITION, "attachment; filename=\"" + zipName + "\"")
                .header("Content-Length", size)
                .build();
    }

    /**
     * Trims the value and parses it as a base-10 integer of any size, so " 42 " gives 42. Null,
     * blank or non-numeric input such as "4a" yields null instead of an exception.
     */
    private BigInteger toBigInteger(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            return new BigInteger(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Builds the JSON body with errorCode before reason, an order that LinkedHashMap keeps.
     * errorCode repeats the HTTP status number, for example 400 for BAD_REQUEST.
     */
    private Response error(String reason, Response.Status status) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("errorCode", status.getStatusCode());
        body.put("reason", reason);

        return Response.status(status)
                .entity(body)
                .type(MediaType.APPLICATION_JSON)
                .build();
    }
}
