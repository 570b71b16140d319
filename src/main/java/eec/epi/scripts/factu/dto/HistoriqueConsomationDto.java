package eec.epi.scripts.factu.dto;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import lombok.Getter;

import org.cyberix.model.conso.HistoConso;

/**
 * One month of the consumption history of the invoice charts. The month is written "MM/yyyy"; an
 * estimated BT month is prefixed with "_" so the chart can show it apart.
 */
@Getter
@XStreamAlias("conso")
public class HistoriqueConsomationDto {
    @XStreamAsAttribute
    private final String date;
    @XStreamAsAttribute
    private final String type;
    private BigDecimal quantite;

    /**
     * The month of the end of the history record.
     */
    public HistoriqueConsomationDto(HistoConso histoConso) {
        this(histoConso.getDateFin(), histoConso.getType(), histoConso.isEstime(), histoConso.getQuantite(), histoConso.isBT());
    }

    public HistoriqueConsomationDto(Date date, String type, boolean estime, BigDecimal quantite, boolean isBT) {
        this.date = (estime && isBT ? "_" : "") + new SimpleDateFormat("MM/yyyy").format(date);
        this.type = type;
        this.quantite = quantite;
    }

    public void addQuantite(BigDecimal quantite) {
        this.quantite = this.quantite.add(quantite);
    }
}
