/*
 * Spreads a list of invoice messages over the fixed slots of the message element, one text per
 * slot. The slot is chosen from the message source first and from its placement otherwise.
 */
package eec.epi.scripts.factu.dto;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.List;

import org.cyberix.model.messagefacture.MessageFacture;

@XStreamAlias("message")
public class MessageFactureDto{
    private String logo;
    private String messageHaut;
    private String messageBas;
    private String messageMarge;

    private String messageIndividuel;

    private String codeActivation;

    /**
     * The source test runs before the placement test, so an ACTIVATION or INDIVIDUEL message fills
     * only its own slot whatever its placement. When several messages land in the same slot, the
     * last one in the list wins. Messages that match nothing are ignored, and an empty list leaves
     * every field null.
     */
    public MessageFactureDto(List<MessageFacture> mf){
        // messages
        for (MessageFacture messageFacture : mf){
            if("ACTIVATION".equals(messageFacture.getSourceMessage())){
                codeActivation = messageFacture.getMessageComplet();
            }else if("INDIVIDUEL".equals(messageFacture.getSourceMessage())){
                messageIndividuel = messageFacture.getMessageComplet();
            }else if("RECTO HAUT".equals(messageFacture.getEmplacement())){
                messageHaut = messageFacture.getMessageComplet();
                // The logo is read only from the RECTO HAUT message, so a logo on any other
                // message is dropped.
                logo = messageFacture.getLogo();
            }else if("VERSO BAS".equals(messageFacture.getEmplacement())){
                messageBas = messageFacture.getMessageComplet();
            }else if("RECTO MARGE".equals(messageFacture.getEmplacement())){
                messageMarge = messageFacture.getMessageComplet();
            }
        }
    }

    public String getLogo() {
        return logo;
    }

    public String getMessageHaut() {
        return messageHaut;
    }

    public String getMessageBas() {
        return messageBas;
    }

    public String getMessageMarge() {
        return messageMarge;
    }

    public String getMessageIndividuel() {
        return messageIndividuel;
    }

    public String getCodeActivation() {
        return codeActivation;
    }

    // setters


    public void setLogo(String logo) {
        this.logo = logo;
    }

    public void setMessageHaut(String messageHaut) {
        this.messageHaut = messageHaut;
    }

    public void setMessageBas(String messageBas) {
        this.messageBas = messageBas;
    }

    public void setMessageMarge(String messageMarge) {
        this.messageMarge = messageMarge;
    }

    public void setMessageIndividuel(String messageIndividuel) {
        this.messageIndividuel = messageIndividuel;
    }

    public void setCodeActivation(String codeActivation) {
        this.codeActivation = codeActivation;
    }
}
