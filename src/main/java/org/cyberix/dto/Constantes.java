package org.cyberix.dto;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Codes shared by the modules.
 */
public final class Constantes {

    /**
     * Subscriptions on these offers are billed on the TAAS billing cycles.
     */
    public static final Collection<String> TAAS_OFFERS = List.of("002", "005");

    /**
     * Duration of a subscription in months when it has none of its own.
     */
    public static final Long SUBSCRIPTION_DEFAULT_DURATION_VALUE = 36L;

    /**
     * Price attributes (ZA01 before ZB01) of the services of each offer: offer code, service code,
     * attribute codes.
     */
    public static final Map<String, Map<String, String[]>> OFFERS_PRODUCTS_AND_PRICE_ATTRIBUTES_MAPPING = Map.of(
            "000", Map.of("PR_SLM_SERVER", new String[] { "ZA01", "ZB01" }, "PR_SELF_DECLARATION", new String[] { "ZA01", "ZB01" }),
            "002", Map.of("PR_SLM_SERVER", new String[] { "ZA01", "ZB01" }, "PR_SELF_DECLARATION", new String[] { "ZA01", "ZB01" }),
            "005", Map.of("PR_SLM_SERVER", new String[] { "ZA01", "ZB01" }, "PR_SELF_DECLARATION", new String[] { "ZA01", "ZB01" }));

    /**
     * Custom fields of a billing account.
     */
    public enum CF_BA {
        CF_BA_PAYER, CF_BA_BILL_TO, CF_BA_SOLD_TO, CF_BA_COMPANY_CODE, CF_BA_VENDOR, CF_BA_DESCRIPTION_VENDOR, CF_BA_INVOICE_SPLIT
    }

    /**
     * Custom fields of an invoice: the billTo and period ("yyyy-MM") its revenue was recognised on.
     */
    public enum cf_inv {
        CF_INV_RECOGNIZE_REVENUE_BILLTO, CF_INV_RECOGNIZE_REVENUE_PERIOD
    }

    private Constantes() {
    }
}
