package fr.pelderio.sop.vk.internal;

import android.util.Pair;

import fr.pelderio.sop.vk.VirtualKey;

/**
 * The BLE session state of one virtual key with its car: recognises the car's advertisements,
 * builds the frames the key sends and checks the car's answers. VirtualKeySessionSw implements
 * it with software keys.
 */
public interface VirtualKeySession {

    VirtualKey getVirtualKey();

    /** True once the car has accepted this key's provisioning message */
    boolean isProvisioned();

    /** Address of the car as last seen, or null */
    String getBtAddress();

    /** Forgets the session state (the key itself is deleted by the repository) */
    void delete();

    /**
     * @param advertisement raw scan record
     * @param servicesMask  (mask, value) that the advertised service flags must match
     * @return true if the advertisement comes from this key's car in the current identity period
     */
    boolean isAdvertisement(byte[] advertisement, Pair<Integer, Integer> servicesMask);
}
