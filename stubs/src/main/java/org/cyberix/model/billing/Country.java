/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.billing;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.MapKeyColumn;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import org.cyberix.model.AuditableEntity;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/** A country with its names by language. */
@Entity
@Table(name = "billing_country")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "billing_country_seq") })
@Getter
@Setter
public class Country extends AuditableEntity {

    private static final long serialVersionUID = 1L;

    @Column(name = "country_code", length = 10)
    private String countryCode;

    @Column(name = "description", length = 255)
    private String description;

    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "billing_country_description_i18n", joinColumns = @JoinColumn(name = "country_id"))
    @MapKeyColumn(name = "language_code", length = 10)
    @Column(name = "description", length = 255)
    private Map<String, String> descriptionI18n = new HashMap<>();

    /** The name in the given language, else the default description. */
    public String getLocalizedDescription(String languageCode) {
        String localized = descriptionI18n == null ? null : descriptionI18n.get(languageCode);
        return localized != null ? localized : description;
    }
}
