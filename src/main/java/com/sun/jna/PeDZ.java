/*
 * Adds a Function and an argument array to Dzte's Class; both are stored as given and returned
 * unchanged by ˊ() and ˋ().
 */
package com.sun.jna;

public class PeDZ extends Dzte {
    public Function ˏ;

    public Object[] ˊ;


    public PeDZ(Class<?> type, Function function, Object[] args) {
        super(type);
        this.ˏ = function;
        this.ˊ = args;
    }

    public Function ˊ() {
        return ˏ;
    }

    public Object[] ˋ() {
        return ˊ;
    }
}
