/*
 * Declares an empty interface with no methods, so implementing it requires nothing.
 */
package com.welrotec.common.securekeypad.model;

public interface KeypadStateListener {
}
