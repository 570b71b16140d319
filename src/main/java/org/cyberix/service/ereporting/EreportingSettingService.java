package org.cyberix.service.ereporting;

import javax.ejb.Stateless;
import javax.inject.Inject;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.cyberix.admin.exception.BusinessException;
import org.cyberix.admin.exception.ValidationException;
import org.cyberix.model.admin.Seller;
import org.cyberix.model.ereporting.EreportingSetting;
import org.cyberix.model.ereporting.EreportingVatRegime;
import org.cyberix.model.scripts.ScriptInstance;
import org.cyberix.service.admin.impl.SellerService;
import org.cyberix.service.base.PersistenceService;

/**
 * Stateless service for managing the Provider-default + optional per-Seller override E-Reporting
 * VAT-regime and output settings. Resolution is field-level: each field of
 * {@link EffectiveEreportingSetting} independently picks the override value when
 * non-null, falling back to the provider-default value when null.
 */
@Stateless
public class EreportingSettingService extends PersistenceService<EreportingSetting> {

    @Inject
    private SellerService sellerService;

    /**
     * Find the provider-default row (seller is null).
     * Limits the result to one row (the most recent) for robustness against duplicate rows.
     *
     * @return The provider-default row, or null if not found.
     */
    public EreportingSetting findProviderDefault() {
        try {
            // Ordering by id descending with one result means duplicate default rows never raise
            // NonUniqueResultException; with ids 3 and 7 the row with id 7 wins.
            TypedQuery<EreportingSetting> query = getEntityManager().createQuery(
                    "from EreportingSetting e where e.seller is null order by e.id desc",
                    EreportingSetting.class
            ).setMaxResults(1);
            return query.getSingleResult();
        } catch (NoResultException e) {
            log.debug("No provider default EreportingSetting found");
            return null;
        }
    }

    /**
     * Find the override row for a specific seller.
     *
     * @param seller The seller, or null.
     * @return The seller override row, or null if not found.
     */
    public EreportingSetting findSellerOverride(Seller seller) {
        if (seller == null) {
            return null;
        }

        try {
            // Assumes at most one row per seller; only the no-row case is caught and mapped to
            // null.
            TypedQuery<EreportingSetting> query = getEntityManager().createQuery(
                    "from EreportingSetting e where e.seller = :seller",
                    EreportingSetting.class
            ).setParameter("seller", seller);
            return query.getSingleResult();
        } catch (NoResultException e) {
            log.debug("No seller override EreportingSetting found for seller: {}", seller.getCode());
            return null;
        }
    }

    /**
     * Compute the effective setting for a given seller, resolving field-level.
     * Per-field resolution: each field picks the override value when non-null,
     * falling back to the provider-default value when null.
     * A field with neither an override value nor a provider-default row resolves to null.
     *
     * @param seller The seller to resolve for (or null).
     * @return An EffectiveEreportingSetting with field-level resolved values.
     */
    public EffectiveEreportingSetting resolveEffectiveSetting(Seller seller) {
        EreportingSetting providerDefault = findProviderDefault();
        EreportingSetting sellerOverride = null;

        if (seller != null) {
            sellerOverride = findSellerOverride(seller);
        }

        // Only null falls through, so an override cannot blank out a default value. With an
        // override of (regime null, path A) and a default of (regime R, path B), the result is (R,
        // A).
        EreportingVatRegime vatRegime = (sellerOverride != null && sellerOverride.getVatRegime() != null)
                ? sellerOverride.getVatRegime()
                : (providerDefault != null ? providerDefault.getVatRegime() : null);

        String outputPath = (sellerOverride != null && sellerOverride.getOutputPath() != null)
                ? sellerOverride.getOutputPath()
                : (providerDefault != null ? providerDefault.getOutputPath() : null);

        // An override of false is non-null and wins over a default of true.
        Boolean enabled = (sellerOverride != null && sellerOverride.getEnabled() != null)
                ? sellerOverride.getEnabled()
                : (providerDefault != null ? providerDefault.getEnabled() : null);

        String fileNameEL = (sellerOverride != null && sellerOverride.getFileNameEL() != null)
                ? sellerOverride.getFileNameEL()
                : (providerDefault != null ? providerDefault.getFileNameEL() : null);

        ScriptInstance generationScript = (sellerOverride != null && sellerOverride.getGenerationScript() != null)
                ? sellerOverride.getGenerationScript()
                : (providerDefault != null ? providerDefault.getGenerationScript() : null);

        return new EffectiveEreportingSetting(vatRegime, outputPath, enabled, fileNameEL, generationScript);
    }

    /**
     * Save the provider-default row. Creates it if absent, updates if present.
     * Validates that the given VAT regime and output path are usable before persisting.
     *
     * @param fields The VAT regime and output settings to save.
     * @return The persisted provider-default row.
     * @throws ValidationException if the VAT regime or output path is not usable.
     * @throws BusinessException if the underlying persistence layer encounters an error.
     */
    public EreportingSetting saveProviderDefault(EreportingSetting fields) throws BusinessException {
        // Validate the resulting state (provider-default acting alone has no override)
        EffectiveEreportingSetting resolved = new EffectiveEreportingSetting(fields.getVatRegime(), fields.getOutputPath(), fields.getEnabled(), fields.getFileNameEL());
        // Validation runs before any lookup or write, so a rejected setting persists nothing. It
        // can still create the output directory.
        validateResolved(resolved);

        EreportingSetting existing = findProviderDefault();
        if (existing != null) {
            // All five fields are copied, nulls included, so saving a null clears the stored value
            // while the existing row is kept.
            existing.setVatRegime(fields.getVatRegime());
            existing.setOutputPath(fields.getOutputPath());
            existing.setEnabled(fields.getEnabled());
            existing.setFileNameEL(fields.getFileNameEL());
            existing.setGenerationScript(fields.getGenerationScript());
            return update(existing);
        }

        // The seller is forced to null so that findProviderDefault finds this row.
        fields.setSeller(null);
        create(fields);
        return fields;
    }

    /**
     * Save an override row for a specific seller. Creates it if absent, updates if present.
     * Validates that the resolved effective VAT regime and output path are usable
     * (override-falls-through-to-provider-default) before persisting.
     *
     * @param seller The seller to save the override for.
     * @param overrideFields The VAT regime and output settings to save.
     * @return The persisted seller override row.
     * @throws ValidationException if seller is null, or the resolved effective VAT regime
     *                             or output path is not usable.
     * @throws BusinessException if the underlying persistence layer encounters an error.
     */
    public EreportingSetting saveSellerOverride(Seller seller, EreportingSetting overrideFields) throws BusinessException {
        if (seller == null) {
            throw new ValidationException(
                    "Cannot save seller override without a seller",
                    "ereportingSetting.save.sellerRequired"
            );
        }

        // Validate the resulting state (override + provider-default resolution)
        EreportingSetting providerDefault = findProviderDefault();
        // This repeats the resolveEffectiveSetting rules for an unsaved override. Keep both in
        // step, or what is validated here will differ from what is resolved later.
        EreportingVatRegime resolvedVatRegime = overrideFields.getVatRegime() != null
                ? overrideFields.getVatRegime()
                : (providerDefault != null ? providerDefault.getVatRegime() : null);
        String resolvedOutputPath = overrideFields.getOutputPath() != null
                ? overrideFields.getOutputPath()
                : (providerDefault != null ? providerDefault.getOutputPath() : null);
        Boolean resolvedEnabled = overrideFields.getEnabled() != null
                ? overrideFields.getEnabled()
                : (providerDefault != null ? providerDefault.getEnabled() : null);
        String resolvedFileNameEL = overrideFields.getFileNameEL() != null
                ? overrideFields.getFileNameEL()
                : (providerDefault != null ? providerDefault.getFileNameEL() : null);

        EffectiveEreportingSetting wouldBeResolved = new EffectiveEreportingSetting(resolvedVatRegime, resolvedOutputPath, resolvedEnabled, resolvedFileNameEL);

        validateResolved(wouldBeResolved);

        EreportingSetting existing = findSellerOverride(seller);
        if (existing != null) {
            // Raw override values are stored, not resolved ones, so null fields keep inheriting
            // any later change to the provider-default.
            existing.setVatRegime(overrideFields.getVatRegime());
            existing.setOutputPath(overrideFields.getOutputPath());
            existing.setEnabled(overrideFields.getEnabled());
            existing.setFileNameEL(overrideFields.getFileNameEL());
            existing.setGenerationScript(overrideFields.getGenerationScript());
            return update(existing);
        }

        // The row is bound to the given seller whatever seller the passed entity held.
        overrideFields.setSeller(seller);
        create(overrideFields);
        return overrideFields;
    }

    /**
     * Delete the seller-override row, leaving the provider-default row intact.
     * No-op if no override exists.
     *
     * @param seller The seller whose override should be cleared.
     * @throws BusinessException if the underlying persistence layer encounters an error.
     */
    public void clearSellerOverride(Seller seller) throws BusinessException {
        if (seller == null) {
            return;
        }

        EreportingSetting existing = findSellerOverride(seller);
        if (existing != null) {
            // After removal every field for this seller resolves from the provider-default row
            // alone.
            remove(existing);
            log.info("Cleared e-reporting override for seller: {}", seller.getCode());
        }
    }

    /**
     * Retrieve all sellers that should generate e-reporting files in this tenant.
     * A seller is considered enabled when its resolved setting has enabled=true
     * and a non-null VAT regime.
     *
     * @return List of enabled sellers, empty list if none qualify.
     */
    public List<Seller> listEnabledSellers() {
        // Resolution runs two queries per seller, so 100 sellers cost 200 queries.
        List<Seller> allSellers = sellerService.list();
        List<Seller> enabledSellers = new ArrayList<>();

        for (Seller seller : allSellers) {
            EffectiveEreportingSetting resolved = resolveEffectiveSetting(seller);
            // A null enabled flag counts as disabled. The output path is not checked here.
            if (Boolean.TRUE.equals(resolved.getEnabled()) && resolved.getVatRegime() != null) {
                enabledSellers.add(seller);
            }
        }

        log.debug("Found {} enabled sellers out of {} total sellers", enabledSellers.size(), allSellers.size());
        return enabledSellers;
    }

    /**
     * Validate an EFFECTIVE (resolved) VAT regime and output path.
     * (a) The effective VAT regime must be non-null.
     * (b) The effective output path must be non-blank and the directory must exist and
     *     be writable. If the directory doesn't exist, it is defensively auto-created.
     *
     * @param resolved The resolved effective setting to validate.
     * @throws ValidationException if the VAT regime is unset, the directory cannot be created,
     *                             the directory is not writable, or the path is invalid.
     */
    private void validateResolved(EffectiveEreportingSetting resolved) throws ValidationException {
        // The VAT regime is checked first, so a setting missing both the regime and the path
        // reports only the regime.
        if (resolved.getVatRegime() == null) {
            throw new ValidationException(
                    "A VAT regime is required to save the e-reporting configuration",
                    "ereportingSetting.save.missingVatRegime"
            );
        }

        String outputPath = resolved.getOutputPath();

        if (outputPath == null || outputPath.trim().isEmpty()) {
            throw new ValidationException(
                    "The output path is required and cannot be blank",
                    "ereportingSetting.save.invalidOutputPath"
            );
        }

        // The path is built from the trimmed value, while messages show the value as entered.
        Path path = Paths.get(outputPath.trim());

        try {
            // Defensively create the output directory if it's absent.
            if (!Files.exists(path)) {
                // This also creates missing parent directories. It happens during validation,
                // before anything is persisted.
                Files.createDirectories(path);
                log.debug("Created output directory: {}", path);
            }

            // Write access is checked for this process at save time only, never again at
            // resolution.
            if (!Files.isWritable(path)) {
                throw new ValidationException(
                        "The output path '" + outputPath + "' is not writable; choose a valid, writable path",
                        "ereportingSetting.save.invalidOutputPath",
                        outputPath
                );
            }
        } catch (IOException e) {
            log.error("Failed to validate output path: {}", outputPath, e);
            // An I/O failure while creating the directory surfaces under the same message key as
            // an unwritable path, so callers deal with one validation error.
            throw new ValidationException(
                    "The output path '" + outputPath + "' could not be reached or is not writable; choose a valid, writable path",
                    "ereportingSetting.save.invalidOutputPath",
                    outputPath
            );
        } catch (SecurityException e) {
            log.error("Security exception validating output path: {}", outputPath, e);
            // A permission denial by the security manager is reported the same way as an I/O
            // failure.
            throw new ValidationException(
                    "The output path '" + outputPath + "' could not be reached or is not writable; choose a valid, writable path",
                    "ereportingSetting.save.invalidOutputPath",
                    outputPath
            );
        }
    }
}
