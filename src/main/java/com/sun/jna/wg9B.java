package com.sun.jna;

import java.util.HashSet;

/**
 * The name under which JFJt uses JNA's {@link Structure}; {@link gMvO} is the set of structures
 * that one thread is busy with.
 */
public abstract class wg9B extends Structure {

    public static class gMvO extends HashSet<wg9B> {
    }
}
