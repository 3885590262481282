/*
 * Holds one Class reference, set by the constructor and returned by ˎ().
 */
package com.sun.jna;

public class Dzte {

    public Class<?> ˊ;

    public Dzte(Class<?> type) {
        this.ˊ = type;
    }

    public Class<?> ˎ() {
        return ˊ;
    }
}
