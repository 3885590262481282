/*
 * Check the protocol objects implement, throwing BsaException when invalid.
 */
package com.welrotec.teecompatibility.bsa.protocol;

import com.welrotec.teecompatibility.bsa.BsaException;

public interface Validatable {

    void validate() throws BsaException;
}
