/*
 * Result code the agent reports back to the server; validate rejects only negative codes, so 0 and
 * 3001 both pass.
 */
package com.welrotec.teecompatibility.bsa.protocol;

import com.welrotec.teecompatibility.bsa.BsaException;

/**
 * Represents the information contained by the TSM response
 * 
 */
public class KpsResponse implements Validatable {

    public static final int SUCCESS_CODE = 0;

    public int kpsRsp;

    @Override
    public void validate() throws BsaException {
        if (this.kpsRsp < 0) {
            throw new BsaException("Invalid Tsm response code", 5108);
        }
    }

    public void setKpsRsp(int kpsRsp) {
        this.kpsRsp = kpsRsp;
    }

    public int getKpsRsp() {
        return this.kpsRsp;
    }
}
