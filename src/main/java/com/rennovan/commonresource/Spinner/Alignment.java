/*
 * Maps the integer codes 0, 1 and 2 to START, END and CENTER; fromValue falls back to CENTER for
 * any other code.
 */
package com.rennovan.commonresource.Spinner;

enum Alignment {
    START(0), END(1), CENTER(2);

    private final int value;

    Alignment(int value) {
        this.value = value;
    }

    static Alignment fromValue(int value) {
        for (Alignment al : values()) {
            if (al.value == value) return al;
        }
        return CENTER;
    }
}
