/*
 * Builds the XStream "subscription" element of an invoice XML from a billing subscription: id,
 * code, description and offer code become attributes, the rest child elements. The full
 * constructor gathers custom fields, the matching exploitation and the invoice message through the
 * services exposed by the XmlFacturationService, and create builds one DTO per subscription of a
 * user account. Callers can then append extra custom fields, look one up by code, and accumulate
 * consumption history entries.
 */
package eec.epi.scripts.factu.dto;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import eec.epi.constant.enums.subscription.CustomFieldsSubscription;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.cyberix.model.DatePeriod;
import org.cyberix.model.billing.Subscription;
import org.cyberix.model.billing.UserAccount;
import org.cyberix.model.exploitation.Exploitation;
import org.cyberix.service.XmlFacturationService;

@NoArgsConstructor @Getter @Setter
@XStreamAlias("subscription")
public class SubscriptionDto {
    @XStreamAsAttribute
    Long id;
    @XStreamAsAttribute
    String code;
    @XStreamAsAttribute
    String description;
    @XStreamAsAttribute
    String offerCode;

    Date subscriptionDate;
    Date endAgreementDate;
    /**
     * Left null by the no-argument constructor; setCustomFields and getCustomField expect it
     * already filled by the full constructor or a setter.
     */
    List<CustomFieldDto> customFields;
    ExploitationDto exploitation;
    InfoConsoDto infoConso;
    /**
     * Starts empty so addConso can iterate and append without a null check.
     */
    List<HistoriqueConsomationDto> consos = new ArrayList<>();
    MessageFactureDto message;

    public SubscriptionDto(Subscription subscription, XmlFacturationService xmlFactServ, Date invoiceDate){
        this();
        this.id = subscription.getId();
        this.code = subscription.getCode();
        this.description = subscription.getDescription();
        this.offerCode = subscription.getOffer().getCode();
        this.subscriptionDate = subscription.getSubscriptionDate();
        this.endAgreementDate = subscription.getEndAgreementDate();
        customFields = CustomFieldDto.getCustomFieldsDtoList(subscription, xmlFactServ.getCfTemplateService(),invoiceDate);

        // The exploitation code is read as a String custom field; if the repository finds no
        // exploitation, this.exploitation stays null and no element is written.
        String exploitationCode = (String) subscription.getCfValue(CustomFieldsSubscription.CODE_EXPLOITATION.getCode());
        Optional<Exploitation> exploitation = xmlFactServ.getExploitRepo().findByCodeExploitation(exploitationCode);
        exploitation.ifPresent(value -> this.exploitation = new ExploitationDto(value));

        // Unlike exploitation, the message DTO is always created, whatever findMessageFacture
        // returns.
        this.message = new MessageFactureDto(xmlFactServ.getMessageFactureService().findMessageFacture(subscription, invoiceDate));
    }

    /**
     * A null user account yields an empty list; otherwise one DTO per subscription, in the
     * account's iteration order.
     */
    public static List<SubscriptionDto> create(UserAccount userAccount, XmlFacturationService xmlFactServ, Date invoiceDate){
        List<SubscriptionDto> subscriptionsDto = new ArrayList<>();
        if (userAccount!=null){
            for (Subscription subscription : userAccount.getSubscriptions()) {
                SubscriptionDto subscriptionDto = new SubscriptionDto(subscription, xmlFactServ, invoiceDate);
                subscriptionsDto.add( subscriptionDto);
            }
        }
        return subscriptionsDto;
    }

    /**
     * Each non-null argument appends one field with a fixed code and label and an empty
     * DatePeriod; nulls are skipped, and calling twice appends duplicates.
     */
    public void setCustomFields(Integer puissanceTransformateur, String phase, String adresse, String natureReleve, String numeroComteurSolaire){
        if (puissanceTransformateur!=null)
            getCustomFields().add(new CustomFieldDto( "cf_puissance_transformateur", "Puissance Transformateur", new DatePeriod(), puissanceTransformateur.toString()));

        if (phase!=null)
            getCustomFields().add(new CustomFieldDto( "cf_phasage_compteur", "Phasage du compteur", new DatePeriod(), phase));

        if (adresse!=null)
            getCustomFields().add(new CustomFieldDto( "cf_adresse_subscription", "Adresse de souscription", new DatePeriod(), adresse));

        if (natureReleve!=null)
            getCustomFields().add(new CustomFieldDto( "cf_nature_releve", "Nature de la relève", new DatePeriod(), natureReleve));

        if (numeroComteurSolaire!=null)
            getCustomFields().add(new CustomFieldDto( "cf_numero_compteur_solaire", "Numéro du compteur solaire", new DatePeriod(), numeroComteurSolaire));
    }

    /**
     * Returns the first field whose code matches, or null when none does.
     */
    public CustomFieldDto getCustomField(String code){
        for (CustomFieldDto customFieldDto : customFields) {
            if (customFieldDto.getCode().equals(code)){
                return customFieldDto;
            }
        }
        return null;
    }

    public boolean isOfferBT()
    {
        // Classifies the offer by the "_BT_" substring anywhere in its code.
        return offerCode.contains("_BT_");
    }

    // Adds the quantity to an existing entry of the same type and date (date possibly prefixed with "_"), otherwise appends it
    public void addConso(HistoriqueConsomationDto historiqueConsomationDto){
        for (HistoriqueConsomationDto hc : consos) {
            // The match is one-sided: an existing date "_05" absorbs a new "05", but an existing
            // "05" does not absorb a new "_05", which is appended instead.
            if (hc.getType().equals(historiqueConsomationDto.getType()) &&
                    (hc.getDate().equals(historiqueConsomationDto.getDate()) || hc.getDate().equals("_"+historiqueConsomationDto.getDate()))){
                hc.addQuantite(historiqueConsomationDto.getQuantite());
                return;
            }
        }
        consos.add(historiqueConsomationDto);
    }

}
