package eec.epi.scripts.factu.dto;

import java.math.BigDecimal;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Reading coefficient of a meter, written with two decimals.
 */
@NoArgsConstructor @Getter @Setter
public class ConsomationDto {
    private BigDecimal coefficientLecture;
}
