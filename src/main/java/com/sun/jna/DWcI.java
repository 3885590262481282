/*
 * Declares an empty class with no fields, methods or explicit constructor.
 */
package com.sun.jna;

public class DWcI {
}
