package eec.epi.scripts.factu.dto;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.math.BigDecimal;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.cyberix.model.conso.Conso;
import org.cyberix.model.rating.EDR;
import org.cyberix.service.EpiConsoService;

/**
 * One EDR of a rated item: the reading dates (dateParam1 current, dateParam2 previous), the
 * parameters (p2 poste, p3 unit, p4 index after, p5 index before, p6 meter), the decimals, the
 * quantity, and whether the conso behind it was estimated.
 */
@Getter @Setter
@XStreamAlias("edr")
public class EDRDto {
    @XStreamAsAttribute
    private Date dateParam1;
    @XStreamAsAttribute
    private Date dateParam2;
    private String parameter1;
    private String parameter2;
    private String parameter3;
    private String parameter4;
    private String parameter5;
    private String parameter6;
    private BigDecimal decimalParam1;
    private BigDecimal decimalParam2;
    private BigDecimal decimalParam3;
    private BigDecimal quantity;
    @XStreamAsAttribute
    private boolean estime;

    /**
     * The origin record of the EDR holds the id of its conso; an EDR without one is not estimated.
     */
    public EDRDto(EDR edr, EpiConsoService consoService) {
        dateParam1 = edr.getDateParam1();
        dateParam2 = edr.getDateParam2();
        parameter1 = edr.getParameter1();
        parameter2 = edr.getParameter2();
        parameter3 = edr.getParameter3();
        parameter4 = edr.getParameter4();
        parameter5 = edr.getParameter5();
        parameter6 = edr.getParameter6();
        decimalParam1 = edr.getDecimalParam1();
        decimalParam2 = edr.getDecimalParam2();
        decimalParam3 = edr.getDecimalParam3();
        quantity = edr.getQuantity();
        Conso conso = StringUtils.isNumeric(edr.getOriginRecord()) ? consoService.findById(Long.valueOf(edr.getOriginRecord())) : null;
        estime = conso != null && conso.isEstime();
    }
}
