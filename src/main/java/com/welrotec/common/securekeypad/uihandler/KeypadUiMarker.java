package com.welrotec.common.securekeypad.uihandler;

/**
 * Marker Interface.
 **/
public interface KeypadUiMarker {

}
