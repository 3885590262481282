/*
 * Empty marker interface with no methods, so implementing it adds no behavior.
 */
package com.welrotec.common.securekeypad.listener2;

public interface KeypadState {
}
