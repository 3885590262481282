/*
 * Tints every non-null compound drawable (start, top, end, bottom) with a color taken from the
 * TextViewCompatTint styleable. The tint is applied once, in the constructor, to the drawables the
 * view has at that point.
 */
package com.selvivan.glide.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.graphics.drawable.DrawableCompat;

import com.selvivan.glide.R;

public class TextViewCompatTint extends AppCompatTextView {

    public TextViewCompatTint(final Context context) {
        this(context, null);
    }

    public TextViewCompatTint(final Context context, final AttributeSet attrs) {
        // Chains to the platform's textViewStyle so the theme's text view style still applies.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public TextViewCompatTint(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TextViewCompatTint, defStyleAttr, 0);
        // Index 0 is the first attribute of the styleable. If it is not set, the drawables are
        // left as they are.
        if (typedArray.hasValue(0)) {
                int color = typedArray.getColor(0, 0);
                Drawable[] drawables = getCompoundDrawablesRelative();
                for (Drawable drawable : drawables) {
                    if (drawable != null) {
                        // Wrapping makes the tint work through DrawableCompat on all API levels.
                        // mutate() gives this drawable its own state before tinting.
                        drawable = DrawableCompat.wrap(drawable).mutate();

                        DrawableCompat.setTint(drawable, color);
                    }
                }
        }

        // The TypedArray must be recycled once the values have been read.
        typedArray.recycle();
    }
}
