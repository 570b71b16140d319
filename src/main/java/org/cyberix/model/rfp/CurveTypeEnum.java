package org.cyberix.model.rfp;

/**
 * Kind of a curve, stored by id.
 */
public enum CurveTypeEnum {
    /** A load curve (courbe de charge). */
    CDC(1);

    private final Integer id;

    CurveTypeEnum(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    /** The type of that id, or null. */
    public static CurveTypeEnum fromId(Integer id) {
        for (CurveTypeEnum type : values()) {
            if (type.id.equals(id)) {
                return type;
            }
        }
        return null;
    }
}
