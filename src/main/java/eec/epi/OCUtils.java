/*
 * Static, stateless helpers over billing objects. They pick a service instance's end date, find
 * the subscription behind an invoice, find an invoice line by accounting article code and read a
 * subscription's custom field as text.
 */
package eec.epi;

import java.util.Date;
import java.util.Objects;

import org.cyberix.model.billing.Invoice;
import org.cyberix.model.billing.InvoiceLine;
import org.cyberix.model.billing.ServiceInstance;
import org.cyberix.model.billing.Subscription;

public class OCUtils {

    public static Date getEffectiveEndDate(ServiceInstance serviceInstance) {
        if (serviceInstance == null) {
            return null;
        }
        // The subscribed-till date wins; the termination date is only a fallback, so both unset
        // gives null.
        return serviceInstance.getSubscribedTillDate() != null ? serviceInstance.getSubscribedTillDate() : serviceInstance.getTerminationDate();
    }

    public static Subscription getSubscription(Invoice invoice) {
        if(invoice.getInvoiceLines() == null || invoice.getInvoiceLines().isEmpty()) {
            return invoice.getSubscription();
        }

        // The first non-null line subscription in list order wins; otherwise the invoice's own
        // subscription is returned.
        return invoice.getInvoiceLines()
                .stream()
                .filter(Objects::nonNull)
                .map(InvoiceLine::getSubscription)
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(invoice.getSubscription());
    }

    /**
     * Matches by exact, case-sensitive code and returns null when no line matches.
     */
    public static InvoiceLine getInvoiceLineByArticle(Invoice invoice, String article) {
        return invoice.getInvoiceLines()
                .stream()
                .filter(Objects::nonNull)
                .filter(line -> line.getAccountingArticle().getCode().equals(article))
                .findFirst()
                .orElse(null);
    }

    public static String getExploitation(Subscription subscription) {
        Object exploitation = subscription == null ? null : subscription.getCfValue("cf_code_exploitation");
        // A missing subscription or an unset field yields an empty string, not null.
        return exploitation == null ? "" : exploitation.toString();
    }

}
