package org.cyberix.model.rfp;

/**
 * Processing status of a PRM for an RFP, stored by id in the status columns of RfpDetail; a PRM not
 * processed yet has no status id.
 */
public enum RfpStatusEnum {
    NOT_STARTED(null), IN_PROGRESS(1), OK(2), KO(3);

    private final Integer id;

    RfpStatusEnum(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }
}
