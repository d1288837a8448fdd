// Stand-in for the detector's ESP client library (com.esplibrary), which no registry serves.
package com.esplibrary.constants;

/** Detector operating modes with the code that reqChangeMode and the display's aux1 bits 2-3 carry. */
public enum V1Mode {
    AllBogeysKKa(1), LogicKa(2), AdvancedLogic(3);

    private final int code;

    V1Mode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
