package shared.helper.bundle.util;

import android.os.Bundle;

/** Builds the two-pair Bundles that the screens hand to tracking. */
public final class BitMath {

    private BitMath() {
    }

    public static Bundle bundleOf(String key1, String value1, String key2, String value2) {
        Bundle bundle = new Bundle();
        bundle.putString(key1, value1);
        bundle.putString(key2, value2);
        return bundle;
    }
}
