/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.model.admin;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.cyberix.model.BusinessCFEntity;
import org.cyberix.model.RegistrationNumber;
import org.cyberix.model.billing.Country;
import org.cyberix.model.shared.Address;
import org.cyberix.model.shared.Title;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

import lombok.Getter;
import lombok.Setter;

/** The company that sells: address, legal form, trading country and registration numbers. */
@Entity
@Table(name = "crm_seller")
@GenericGenerator(name = "ID_GENERATOR", strategy = "org.hibernate.id.enhanced.SequenceStyleGenerator", parameters = {
        @Parameter(name = "sequence_name", value = "crm_seller_seq") })
@Getter
@Setter
public class Seller extends BusinessCFEntity {

    private static final long serialVersionUID = 1L;

    @Embedded
    private Address address;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "legal_entity_type_id")
    private Title legalEntityType;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "trading_country_id")
    private Country tradingCountry;

    @OneToMany(mappedBy = "seller", fetch = FetchType.LAZY)
    private List<RegistrationNumber> registrationNumbers = new ArrayList<>();
}
