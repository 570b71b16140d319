/*
 * Reduces a payment method to the code and code name of its payment means, written as the mean and
 * label attributes of the paymentMethod element.
 */
package eec.epi.scripts.factu.dto;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import org.cyberix.model.billing.UntdidPaymentMeans;
import org.cyberix.model.payments.PaymentMethod;

@XStreamAlias("paymentMethod")
public class PaymentMethodDto {

    @XStreamAsAttribute
    protected String mean;

    @XStreamAsAttribute
    protected String label;

    /**
     * Any exception, for example from a null payment method or null payment means, makes create
     * return null, so callers must allow for a missing element.
     */
    public static PaymentMethodDto create(PaymentMethod paymentMethod) {
        try {
            UntdidPaymentMeans pmm = paymentMethod.getPaymentMeans();

            return new PaymentMethodDto(pmm.getCode(), pmm.getCodeName());
        }catch (Exception e){
            return null;
        }
    }

    public String getMean() {
        return mean;
    }

    public String getLabel() {
        return label;
    }

    public void setMean(String mean) {
        this.mean = mean;
    }

    public void setLabel(String label) {
        this.label = label;
    }
    public PaymentMethodDto(String mean, String label) {
        this.mean = mean;
        this.label = label;
    }
}
