package outlined.helpers.bundle.util;

import android.os.Bundle;

/** Builds the two-pair Bundles that the screens hand to tracking. */
public final class BitMath {

    private BitMath() {
    }

    public static Bundle bundleOf(String key1, String value1, String key2, String value2) {
        return common.helpers.bundle.util.BitMath.createBundle(key1, value1, key2, value2);
    }

    public static Bundle createBundle(String key1, String value1, String key2, String value2) {
        return common.helpers.bundle.util.BitMath.createBundle(key1, value1, key2, value2);
    }
}
