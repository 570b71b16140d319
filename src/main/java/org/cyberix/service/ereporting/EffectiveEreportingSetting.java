package org.cyberix.service.ereporting;

import org.cyberix.model.ereporting.EreportingVatRegime;
import org.cyberix.model.scripts.ScriptInstance;

/**
 * Carries the result of cascade resolution for the E-Reporting settings of a seller.
 * Resolution is field-level (values resolved per-field; null override fields fall
 * through to the provider-default row).
 */
public class EffectiveEreportingSetting {

    /** Resolved VAT regime for the selected seller (override wins when non-null). */
    private final EreportingVatRegime vatRegime;

    /** Resolved output path (override wins when non-null). Validated on save, never on resolution. */
    private final String outputPath;

    /** Resolved enabled flag (override wins when non-null); indicates whether automatic generation is active. */
    private final Boolean enabled;

    /** Resolved file name (Expression Language); nullable. */
    private final String fileNameEL;

    /** Resolved generation script (override wins when non-null); nullable. */
    private final ScriptInstance generationScript;

    /**
     * Stores the values exactly as given, with no null checks or validation, so any field may be
     * null; the service validates only before saving.
     */
    public EffectiveEreportingSetting(EreportingVatRegime vatRegime, String outputPath, Boolean enabled, String fileNameEL) {
        this(vatRegime, outputPath, enabled, fileNameEL, null);
    }

    public EffectiveEreportingSetting(EreportingVatRegime vatRegime, String outputPath, Boolean enabled, String fileNameEL,
            ScriptInstance generationScript) {
        this.vatRegime = vatRegime;
        this.outputPath = outputPath;
        this.enabled = enabled;
        this.fileNameEL = fileNameEL;
        this.generationScript = generationScript;
    }

    /** @return the resolved VAT regime for the selected seller */
    public EreportingVatRegime getVatRegime() {
        return vatRegime;
    }

    /** @return the resolved output path */
    public String getOutputPath() {
        return outputPath;
    }

    /** @return the resolved output enabled flag */
    public Boolean getEnabled() {
        // This may be null, so callers should compare with Boolean.TRUE rather than unbox it,
        // which would throw NullPointerException.
        return enabled;
    }


    /** @return the resolved Expression Language for the custom output file name, or null if none is set */
    public String getFileNameEL() {
        return fileNameEL;
    }

    /** @return the resolved generation script, or null if the file is marshalled */
    public ScriptInstance getGenerationScript() {
        return generationScript;
    }
}
