package com.welrotec.tie.tee.admin;

import com.welrotec.tee.trustonic.helper.model.BasicTrustonicTAInfo;
import com.welrotec.tie.tee.admin.trustonic.TaBinaryLoader;

/**
 * Operations on a provisioned trusted application.
 */
public enum TeeOperationalService {
    INSTANCE;

    /** Fills the TA info with its binary and perso data from the trustlet store. */
    public void loadTaInfo(BasicTrustonicTAInfo info) {
        TaBinaryLoader.getInstance().load(info);
    }
}
