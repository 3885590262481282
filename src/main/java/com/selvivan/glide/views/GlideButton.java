/*
 * Overrides setEnabled so that opacity tracks the enabled state; the constructors only pass their
 * arguments through to AppCompatButton.
 */
package com.selvivan.glide.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * Custom button that is drawn half transparent while disabled.
 */
public class GlideButton extends AppCompatButton {
    public GlideButton(Context context) {
        super(context);
    }

    public GlideButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GlideButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Alpha is set on every call, so enabling the button again restores full opacity after the
        // 0.5 used while disabled.
        setAlpha(enabled ? 1f : .5f);
    }
}
