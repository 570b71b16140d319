package org.cyberix.model.ereporting;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Table;

import org.cyberix.model.BusinessEntity;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

import lombok.Getter;
import lombok.Setter;

/** A VAT regime of the sellers: how often it reports and the schema version its files follow. */
@Entity
@Table(name = "ereporting_vat_regime")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "ereporting_vat_regime_seq") })
@Getter
@Setter
public class EreportingVatRegime extends BusinessEntity {

    private static final long serialVersionUID = 1L;

    /** Version of the e-reporting schema the files of this regime are validated against. */
    @Column(name = "pinned_schema_version", length = 20)
    private String pinnedSchemaVersion;

    /** Length of the reporting periods; none means no period is ever closed. */
    @Enumerated(EnumType.STRING)
    @Column(name = "periodicity", length = 20)
    private EreportingPeriodicityEnum periodicity;
}
