package org.cyberix.model.ereporting;

/** Life of an e-reporting period: PENDING, then GENERATED and AVAILABLE once its file is published, or ERROR. */
public enum EreportingPeriodStatusEnum {
    PENDING, GENERATED, AVAILABLE, ERROR
}
