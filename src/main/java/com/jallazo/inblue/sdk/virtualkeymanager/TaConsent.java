package com.jallazo.inblue.sdk.virtualkeymanager;

import com.jallazo.inblue.utils.sdk.Utils;

/**
 * The platform's consent to deploy the TA (hex on the wire), handed to the TA installer.
 */
public class TaConsent extends ByteEncoder {
    public TaConsent(byte[] bytes) {
        super(bytes);
    }

    public static TaConsent fromString(String hex) {
        return new TaConsent(Utils.hexStringToByteArray(hex));
    }
}
