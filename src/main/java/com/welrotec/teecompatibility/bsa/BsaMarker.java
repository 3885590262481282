package com.welrotec.teecompatibility.bsa;

/**
 * Empty marker class.
 */
public class BsaMarker {

}
