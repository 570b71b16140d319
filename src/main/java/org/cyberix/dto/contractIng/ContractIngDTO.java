package org.cyberix.dto.contractIng;

import lombok.Data;

/**
 * A contract code with the command post it applies to and its price.
 */
@Data
public class ContractIngDTO {

    private String code;
    private Double price;
    private String commandPost;
}
