/*
 * Builds a static lookup table from Alignment ordinals to case numbers: CENTER maps to 1, RIGHT to
 * 2 and LEFT to 3, and any other constant reads 0.
 */
package com.welrotec.common.securekeypad.view;

import com.welrotec.common.securekeypad.utils.Alignment;

public class AlignmentSwitchMapA {
    public static final int[] $SwitchMap$com$welrotec$common$securekeypad$utils$Alignment = new int[Alignment.values().length];

    static {
        // Each assignment is guarded on its own, so a constant missing at runtime leaves its slot
        // at 0 instead of failing class initialization.
        try {
            $SwitchMap$com$welrotec$common$securekeypad$utils$Alignment[Alignment.CENTER.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$welrotec$common$securekeypad$utils$Alignment[Alignment.RIGHT.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$welrotec$common$securekeypad$utils$Alignment[Alignment.LEFT.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
