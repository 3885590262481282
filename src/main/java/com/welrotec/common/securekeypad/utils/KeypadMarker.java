package com.welrotec.common.securekeypad.utils;

/**
 * Marker interface.<br/>
 * It does not have any member functions.
 */
public interface KeypadMarker {
	
}
