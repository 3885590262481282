/*
 * Empty marker interface with no methods, so implementing it adds no behavior.
 */
package com.welrotec.common.securekeypad.callback;

public interface ScrollTarget {}
