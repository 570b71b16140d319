package org.cyberix.admin.sepa;

import java.util.ArrayList;
import java.util.List;

/**
 * What a reject file says, with the outcome of checking each rejected request against the lot: the
 * rejects that can be applied (ok), those that cannot (ko) and those already applied (warn).
 */
public class CustomDDRejectFileInfos extends DDRejectFileInfos {

    private int nbItemsOk;
    private int nbItemsKo;
    private int nbItemsWarn;
    private List<String> messages = new ArrayList<>();

    public int getNbItemsOk() {
        return nbItemsOk;
    }

    public void setNbItemsOk(int nbItemsOk) {
        this.nbItemsOk = nbItemsOk;
    }

    public int getNbItemsKo() {
        return nbItemsKo;
    }

    public void setNbItemsKo(int nbItemsKo) {
        this.nbItemsKo = nbItemsKo;
    }

    public int getNbItemsWarn() {
        return nbItemsWarn;
    }

    public void setNbItemsWarn(int nbItemsWarn) {
        this.nbItemsWarn = nbItemsWarn;
    }

    /** One line per request that was not applied, saying why. */
    public List<String> getMessages() {
        return messages;
    }

    public void setMessages(List<String> messages) {
        this.messages = messages;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        text.append("Lot : ").append(getDdRequestLotId()).append(System.lineSeparator());
        if (isTheDDRequestFileWasRejected()) {
            text.append("Fichier de prélèvement rejeté : ").append(getReturnStatusCode()).append(System.lineSeparator());
        }
        text.append("Rejets traités : ").append(nbItemsOk)
                .append(", en erreur : ").append(nbItemsKo)
                .append(", déjà traités : ").append(nbItemsWarn);
        for (String message : messages) {
            text.append(System.lineSeparator()).append(message);
        }
        return text.toString();
    }
}
