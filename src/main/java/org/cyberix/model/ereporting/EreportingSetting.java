package org.cyberix.model.ereporting;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.cyberix.model.BaseEntity;
import org.cyberix.model.admin.Seller;
import org.cyberix.model.scripts.ScriptInstance;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

import lombok.Getter;
import lombok.Setter;

/**
 * E-reporting settings: the provider default (no seller) or the override of one seller. A null field
 * of an override takes the provider default's value.
 */
@Entity
@Table(name = "ereporting_setting")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "ereporting_setting_seq") })
@Getter
@Setter
public class EreportingSetting extends BaseEntity {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "seller_id")
    private Seller seller;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "vat_regime_id")
    private EreportingVatRegime vatRegime;

    @Column(name = "output_path", length = 1000)
    private String outputPath;

    @Column(name = "enabled")
    private Boolean enabled;

    /** Expression of the file name, with the variable seller; none means the default name. */
    @Column(name = "file_name_el", length = 1000)
    private String fileNameEL;

    /** Script that writes the file instead of the built-in marshalling; none means marshalling. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "generation_script_id")
    private ScriptInstance generationScript;
}
