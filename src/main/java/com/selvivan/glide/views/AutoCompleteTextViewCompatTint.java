/*
 * An autocomplete text field that tints its compound drawables with a color read from the
 * TextViewCompatTint styleable. The shorter constructors chain to the three-argument one. It
 * resolves the attribute against the given default style, then tints the start, top and bottom
 * drawables and leaves the end one untouched.
 */
package com.selvivan.glide.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.core.graphics.drawable.DrawableCompat;

import com.selvivan.glide.R;

public class AutoCompleteTextViewCompatTint extends AppCompatAutoCompleteTextView {

    public AutoCompleteTextViewCompatTint(Context context) {
        this(context, null);
    }

    public AutoCompleteTextViewCompatTint(Context context, AttributeSet attrs) {
        // Falls back to the platform autocomplete text view style.
        this(context, attrs, android.R.attr.autoCompleteTextViewStyle);
    }

    public AutoCompleteTextViewCompatTint(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Index 0 below is the first attribute of this styleable. The array is recycled after use.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextViewCompatTint, defStyleAttr, 0);

        if (a.hasValue(0)) {
            int color = a.getColor(0, 0);
            for (int i = 0, len = getCompoundDrawablesRelative().length; i < len; i++) {
                if (i == 2) {// skip the end drawable
                    continue;
                }
                Drawable d = getCompoundDrawablesRelative()[i];
                if (d == null) {
                    continue;
                }
                // Wrapping and then mutating gives this drawable its own state, so the tint does
                // not spread to other views that share the same drawable.
                d = DrawableCompat.wrap(d);
                d.mutate();
                DrawableCompat.setTint(d, color);
            }
        }
        a.recycle();
    }
}
