/* Stand-in for the billing platform that hosts this code: not part of the project, only the members its code calls. */
package org.cyberix.admin.sepa;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * What a reject file of a direct debit lot says: the lot it answers, whether the whole lot file was
 * rejected (with the code why), and the rejected requests (request reference to reason code).
 */
@Getter
@Setter
public class DDRejectFileInfos {

    private String fileName;
    private Long ddRequestLotId;
    private boolean theDDRequestFileWasRejected;
    private String returnStatusCode;
    private Map<String, String> rejectedItems = new LinkedHashMap<>();
}
