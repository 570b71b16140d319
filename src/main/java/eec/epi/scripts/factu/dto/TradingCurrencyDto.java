package eec.epi.scripts.factu.dto;

import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.math.BigDecimal;

import lombok.Getter;

import org.cyberix.model.billing.TradingCurrency;

/**
 * Currency of the billing account: its code and current rate. A null currency gives empty values.
 */
@Getter
public class TradingCurrencyDto {
    @XStreamAsAttribute
    private String code;
    private BigDecimal currentRate;

    public TradingCurrencyDto(TradingCurrency tradingCurrency) {
        if (tradingCurrency != null) {
            this.code = tradingCurrency.getCurrencyCode();
            this.currentRate = tradingCurrency.getCurrentRate();
        }
    }
}
