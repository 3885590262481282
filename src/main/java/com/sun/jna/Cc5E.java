/*
 * Extends PeDZ's type, function and argument record with a Method, which ˏ() returns.
 */
package com.sun.jna;

import java.lang.reflect.Method;

public class Cc5E extends PeDZ {
    public final Method ˋ;

    public Cc5E(Class<?> type, Function function, Object[] args, Method method) {
        super(type, function, args);
        this.ˋ = method;
    }

    public Method ˏ() {
        return ˋ;
    }
}
