package com.dradelio.raapi;

/**
 * Wired device types, by the type and subtype a device reports.
 */
public enum CanType {
    /**
     * Each type and subtype pair must be unique, because translateType returns the first match.
     */
    RCI_4L(1, 1), RCI_7M(1, 2), RNC_XXX(2, 0), RSR_DMX(3, 1), RSR_DALI(3, 2);

    private final int type;
    private final int subType;

    CanType(int type, int subType) {
        this.type = type;
        this.subType = subType;
    }

    public int getType() {
        return type;
    }

    int getSubType() {
        return subType;
    }
}
