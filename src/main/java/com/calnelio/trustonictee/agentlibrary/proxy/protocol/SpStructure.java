/*
 * Holds one service provider's id, lock state and the trustlets under it, as sent to the TSM in a
 * continue request. The list starts empty in the constructor and grows only through
 * addTaStructure, and validate checks the state before handing each trustlet to its own validate.
 */
package com.calnelio.trustonictee.agentlibrary.proxy.protocol;

import com.client.secure.rootpa.data.LockState;
import com.calnelio.tee.agentlibrary.TeeException;
import com.calnelio.tee.agentlibrary.Validatable;

import java.util.ArrayList;
import java.util.List;

public class SpStructure implements Validatable {
    /**
     * the service provider id
     */
    public int spID;
    public LockState spState;
    public final List<Trustlet> trustlets;

    public SpStructure(LockState state, int id) {
        this.spState = state;
        this.spID = id;
        trustlets = new ArrayList<Trustlet>();
    }

    /**
     * Appends in call order, with no check here for null or duplicate entries.
     */
    public void addTaStructure(Trustlet tscg) {
        trustlets.add(tscg);
    }

    public int getSpID() {
        return spID;
    }

    public LockState getSpState() {
        return spState;
    }

    /**
     * Returns the list itself, so additions made by a caller are seen by validate.
     */
    public List<Trustlet> getTrustlets() {
        return trustlets;
    }

    public void setSpID(int spID) {
        this.spID = spID;
    }

    public void setSpState(LockState spState) {
        this.spState = spState;
    }

    @Override
    public void validate() throws TeeException {
        if (this.spState == null) {
            throw new TeeException("Sp State can not be null", 5108);
        }
        if (trustlets != null) {
            for (Trustlet trustlet : trustlets) {
                trustlet.validate();
            }
        }
    }

}
