/*
 * A BetterSpinner subclass whose constructors pass straight through to the parent.
 */
package com.selvivan.glide.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Filter;

import com.weiwangcn.betterspinner.library.BetterSpinner;

public class GlideSpinner extends BetterSpinner {
    public GlideSpinner(Context context) {
        super(context);
    }

    public GlideSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GlideSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returns the parent's filter unchanged, so filtering behaves as it does in BetterSpinner.
     */
    @Override
    public Filter getFilter() {
        return super.getFilter();
    }
}
