/*
 * Declares an empty interface with no methods, usable as a type tag.
 */
package com.welrotec.common.securekeypad.view;

public interface KeypadMarker {
}
