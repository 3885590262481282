/*
 * Applies a tint color from the TextViewCompatTint styleable to the start, top and bottom compound
 * drawables of an edit text. The end drawable, index 2 in relative order, is left as it is.
 * Without a tint value the drawables stay untinted.
 */
package com.selvivan.glide.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.graphics.drawable.DrawableCompat;

import com.selvivan.glide.R;

public class EditTextCompatTint extends AppCompatEditText {

    public EditTextCompatTint(final Context context) {
        this(context, null);
    }

    public EditTextCompatTint(final Context context, final AttributeSet attrs) {
        // The two shorter constructors pass on to the full one with the text view default style.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public EditTextCompatTint(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextViewCompatTint, defStyleAttr, 0);

        // Index 0 of the styleable holds the tint color
        if (a.hasValue(0)) {
            final int tint = a.getColor(0, 0x0);
            final Drawable[] drawables = getCompoundDrawablesRelative();
            for (int i = 0; i < drawables.length; i++) {
                if (i == 2) {
                    continue;
                }
                if (drawables[i] != null) {
                    Drawable wrapped = DrawableCompat.wrap(drawables[i]);
                    // Mutating the wrapper keeps the tint from changing the shared state of other
                    // users of the same drawable.
                    wrapped = wrapped.mutate();
                    DrawableCompat.setTint(wrapped, tint);
                    drawables[i] = wrapped;
                }
            }
            // Below API 23 the tinted drawables are new wrappers, shown only once set back.
            setCompoundDrawablesRelativeWithIntrinsicBounds(drawables[0], drawables[1], drawables[2], drawables[3]);
        }

        // The typed array must be recycled once read.
        a.recycle();
    }
}
