package com.jallazo.inblue.communication.vehicle.sdk.device;

import com.jallazo.inblue.communication.vehicle.sdk.device.scan.OemIdTable;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;
import com.jallazo.inblue.utils.sdk.Utils;

import io.reactivex.annotations.NonNull;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This class holds the list of OEM IDs for given devices.
 */
public final class OemIdRegistry {

    public static final String TAG = "a";

    /**
     * Maps the supplier code of a given device onto the list of requested OEM IDs
     */
    public static final Map<String, byte[]> oemIds = buildOemIds();

    /**
     * This runs once, when the class loads. The returned map is unmodifiable, so put on oemIds
     * throws UnsupportedOperationException. The arrays inside can still be written to, and
     * getOemIds hands them out, so callers must not write into them.
     */
    public static Map<String, byte[]> buildOemIds() {
        Map<String, byte[]> oemIds = new HashMap<>();
        oemIds.put("VAL001FR", new byte[] { OemIdTable.OemId.P2.getValue(), OemIdTable.OemId.MIB.getValue() });
        oemIds.put("VAL002FR", new byte[] { OemIdTable.OemId.P2.getValue(), OemIdTable.OemId.MIB.getValue() });
        oemIds.put("VAL003FR", new byte[] { OemIdTable.OemId.P2.getValue(), OemIdTable.OemId.MIB.getValue() });
        oemIds.put("VALEOREC", new byte[]{
                OemIdTable.OemId.P2.getValue(),
        });

        oemIds.put("RENAULSP", new byte[]{
                OemIdTable.OemId.P2.getValue()
        });

        oemIds.put("BMWACC01", new byte[]{OemIdTable.OemId.P2.getValue()});

        oemIds.put("GEELY001", new byte[]{OemIdTable.OemId.GEELY.getValue()});

        oemIds.put("DAIMLER1", new byte[]{OemIdTable.OemId.DAIMLER.getValue()});


        return Collections.unmodifiableMap(oemIds);
    }

    /**
     * Returns true if the given device has the given OEM ID
     *
     * @param spCode device for which the OEM ID is queried
     * @param oemId  OEM ID
     * @return true if the given device has the given OEM ID
     */
    public static boolean hasOemId(@NonNull String spCode, byte oemId) {
        // The loop scans the whole array without stopping early. An empty array yields false.
        boolean result = false;
        byte[] oemIds = OemIdRegistry.getOemIds(spCode);
        for (byte id : oemIds) {
            result |= (id == oemId);
        }
        return result;
    }

    /**
     * Returns the list of OEM ID for a given device.
     *
     * @param spCode the SPC of the device
     * @return array holding the requested OEM IDs
     */
    @NonNull
    public static byte[] getOemIds(@NonNull String spCode) {
        // The lookup is an exact, case-sensitive match on the whole code.
        byte[] oemIdHolder = OemIdRegistry.oemIds.get(spCode);

        // Unknown SPC: fall back to the default OEM IDs
        if (oemIdHolder == null) {
            // A fresh array is built on each miss, so the fallback is never shared between
            // callers. Its contents match the VAL001FR to VAL003FR entries.
            oemIdHolder = new byte[]{
                    OemIdTable.OemId.P2.getValue(),
                    OemIdTable.OemId.MIB.getValue()
            };
            LogManager.w(TAG, "getOemId() : NO oemId found for given spCode: " + spCode
                    + " using DEFAULT OEM_ID: " + Utils.byteArrayToHexString(oemIdHolder));
        }

        return oemIdHolder;
    }
}
