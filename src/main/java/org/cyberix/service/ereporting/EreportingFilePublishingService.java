package org.cyberix.service.ereporting;

import javax.ejb.Stateless;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.exception.ValidationException;
import org.cyberix.model.RegistrationNumber;
import org.cyberix.model.admin.Seller;
import org.cyberix.model.shared.DateUtils;
import org.cyberix.service.base.ValueExpressionWrapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publishes e-reporting flux files to the configured output directory.
 * <p>Handles SIREN resolution from the seller's registration numbers (ISO_ICD = 0002),
 * file name resolution via EL expression or default pattern, atomic temp-file-then-rename
 * publication, and read-only flag setting on the final file.</p>
 *
 * @see EreportingGenerationService
 * @see EreportingSettingService
 */
@Stateless
public class EreportingFilePublishingService {

    private static final Logger log = LoggerFactory.getLogger(EreportingFilePublishingService.class);

    /**
     * ISO Identifier Code Designator for French SIREN.
     */
    private static final String SIREN = "0002";

    /**
     * Resolves the French SIREN from the seller's registration numbers.
     * <p>Looks for the registration number whose ISO_ICD (ISO Identifier Code Designator)
     * is {@code "0002"} (French SIREN). Returns {@code null} when the seller has no such
     * registration number.</p>
     *
     * @param seller the invoicing seller
     * @return the SIREN string, or {@code null} if no SIREN is registered for the seller
     */
    public String resolveSiren(Seller seller) {
        // A null seller, a null list and an empty list all return null, just like a seller without
        // a SIREN entry. resolveFileName then uses NOSIREN for all of these cases.
        if (seller == null || seller.getRegistrationNumbers() == null
                || seller.getRegistrationNumbers().isEmpty()) {
            log.debug("Seller has no registration numbers; SIREN cannot be resolved");
            return null;
        }

        // Entries without an ISO ICD are skipped. The code comparison ignores case. If several
        // entries carry code 0002, the first one in the collection's iteration order is used.
        return seller.getRegistrationNumbers().stream()
                .filter(rn -> rn.getIsoIcd() != null
                        && SIREN.equalsIgnoreCase(rn.getIsoIcd().getCode()))
                .map(RegistrationNumber::getRegistrationNo)
                .findFirst()
                .orElse(null);
    }

    /**
     * Resolves the output file name for the e-reporting flux using either the configured
     * EL expression or the default naming pattern.
     *
     * <p>When {@code fileNameEL} is non-blank, it is evaluated using {@link ValueExpressionWrapper}
     * with the {@code seller} variable bound to the given seller.</p>
     *
     * <p>When {@code fileNameEL} is blank, the default pattern is used:
     * {@code ereporting_<SIREN>_<fluxCode>_<periodStart>_<periodEnd>.xml}</p>
     *
     * @param fileNameEL  the EL expression from settings ({@code fileNameEL})
     * @param seller      the invoicing seller
     * @param fluxCode    the e-reporting flux code (e.g. {@code "F10_3"})
     * @param periodStart period start date
     * @param periodEnd   period end date (exclusive)
     * @return the resolved file name
     */
    public String resolveFileName(String fileNameEL, Seller seller, String fluxCode,
            Date periodStart, Date periodEnd) {
        // A blank expression, an expression that evaluates to blank, and one that throws all end
        // up on the default pattern. A bad EL setting therefore never fails generation on its own.
        if (!StringUtils.isBlank(fileNameEL)) {
            try {
                String evaluated = ValueExpressionWrapper.evaluateToStringMultiVariable(
                        fileNameEL, "seller", seller);
                if (!StringUtils.isBlank(evaluated)) {
                    log.debug("Resolved file name via EL: {}", evaluated);
                    return evaluated;
                }
            } catch (Exception e) {
                // Every exception from evaluation is swallowed here, not only EL errors. Only its
                // message is logged, not the stack trace.
                log.warn("EL evaluation failed for fileNameEL='{}'; falling back to default naming "
                        + "pattern: {}", fileNameEL, e.getMessage());
                // Fall through to default naming pattern
            }
        }

        String siren = resolveSiren(seller);
        // An empty SIREN is treated the same as a missing one. For example, no SIREN and flux
        // F10_3 give ereporting_NOSIREN_F10_3_<start>_<end>.xml.
        String sirenPart = (siren != null && !siren.isEmpty()) ? siren : "NOSIREN";
        // The yyyyMMdd format drops the time of day, so two periods that differ only in their
        // hours produce the same name. The end shown is the last day of the period, the day before
        // the exclusive periodEnd.
        String startStr = DateUtils.formatDateWithPattern(periodStart, "yyyyMMdd");
        String endStr = DateUtils.formatDateWithPattern(DateUtils.addDaysToDate(periodEnd, -1), "yyyyMMdd");
        String defaultName = "ereporting_" + sirenPart + "_" + fluxCode
                + "_" + startStr + "_" + endStr + ".xml";
        log.debug("Resolved file name via default pattern: {}", defaultName);
        return defaultName;
    }

    /**
     * Writes the byte content to a temporary file in the given output directory.
     * <p>If any IO error occurs during writing, the partial temp file is deleted
     * and a {@link ValidationException} with key
     * {@code ereportingPeriod.generation.fileWriteInterrupted} is thrown.</p>
     *
     * @param content    the file content bytes
     * @param outputPath the target output directory absolute path
     * @param fileName   the target file name
     * @return the absolute path of the temporary file
     * @throws BusinessException if the write fails
     */
    public String writeToTemp(byte[] content, String outputPath, String fileName)
            throws BusinessException {
        // Null arguments raise BusinessException rather than ValidationException. An empty content
        // array is accepted and produces an empty file.
        if (content == null || outputPath == null || fileName == null) {
            throw new BusinessException("Invalid parameters for writeToTemp: content, outputPath, and fileName must all be non-null");
        }
        Path outputDir = Paths.get(outputPath);
        Path tempFile = null;
        try {
            // The temp file is created inside the output directory itself, so the later
            // ATOMIC_MOVE stays within one file system. The leading dot and the .tmp suffix keep
            // it from matching the final name while it is written.
            tempFile = Files.createTempFile(outputDir, "." + fileName, ".tmp");
            log.debug("Writing e-reporting content to temp file: {}", tempFile);
            Files.write(tempFile, content);
            log.debug("Successfully wrote {} bytes to temp file: {}", content.length, tempFile);
            return tempFile.toAbsolutePath().toString();
        } catch (IOException e) {
            log.error("Failed to write e-reporting file to temp location {}: {}", outputDir,
                    e.getMessage(), e);

            // tempFile is still null when createTempFile itself failed, for example because the
            // directory is missing. In that case there is nothing to delete.
            if (tempFile != null && Files.exists(tempFile)) {
                try {
                    Files.delete(tempFile);
                    log.debug("Deleted temp file after write failure: {}", tempFile);
                } catch (IOException deleteEx) {
                    log.warn("Failed to delete temp file after write failure: {}", tempFile,
                            deleteEx);
                }
            }

            // This is thrown whether or not the cleanup above succeeded. The IOException is only
            // logged and is not attached as the cause.
            throw new ValidationException(
                    "The output file could not be written completely; period set to error, no partial file was left.",
                    "ereportingPeriod.generation.fileWriteInterrupted");
        }
    }

    /**
     * Finalizes file publication by atomically moving the temp file to the final location
     * and setting the read-only flag.
     * <p>If the move fails, the temp file is deleted and a {@link ValidationException} with key
     * {@code ereportingPeriod.generation.fileWriteInterrupted} is thrown. A failure to set the
     * read-only flag is only logged.</p>
     *
     * @param tempFilePath absolute path of the temporary file
     * @param outputPath   the target output directory absolute path
     * @param fileName     the target file name
     * @return the absolute path of the final published file
     * @throws BusinessException if the finalize fails
     */
    public String finalizePublish(String tempFilePath, String outputPath, String fileName)
            throws BusinessException {
        if (tempFilePath == null || outputPath == null || fileName == null) {
            throw new BusinessException("Invalid parameters for finalizePublish: tempFilePath, outputPath, and fileName must all be non-null");
        }
        Path tempFile = Paths.get(tempFilePath);
        Path outputDir = Paths.get(outputPath);
        Path targetPath = outputDir.resolve(fileName);

        try {
            // Because the move is atomic, readers of the output directory never see a half-written
            // file under the final name. A file system that cannot move atomically reports this as
            // an IOException, which the handler below takes.
            Files.move(tempFile, targetPath, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
            log.debug("Atomically moved temp file to final location: {}", targetPath);

            File finalFile = targetPath.toFile();
            // Failing to set the read-only flag is not fatal. The file stays published and its
            // path is still returned.
            boolean readOnlySet = finalFile.setReadOnly();
            if (!readOnlySet) {
                log.info("Failed to set read-only flag on published file: {}", targetPath);
            } else {
                log.info("Set read-only flag on published file: {}", targetPath);
            }

            log.info("Successfully published e-reporting file: {}", targetPath.toAbsolutePath());
            return targetPath.toAbsolutePath().toString();
        } catch (IOException e) {
            log.error("Failed to finalize e-reporting file publication to {}: {}", targetPath,
                    e.getMessage(), e);

            // After a failed move the temp file is normally still in place. Deleting it keeps the
            // rule that no partial file is left behind. A failed delete is only logged, and the
            // exception is thrown anyway.
            if (Files.exists(tempFile)) {
                try {
                    Files.delete(tempFile);
                    log.debug("Deleted temp file after finalize failure: {}", tempFile);
                } catch (IOException deleteEx) {
                    log.warn("Failed to delete temp file after finalize failure: {}", tempFile,
                            deleteEx);
                }
            }

            throw new ValidationException(
                    "The output file could not be written completely; period set to error, no partial file was left.",
                    "ereportingPeriod.generation.fileWriteInterrupted");
        }
    }
}
