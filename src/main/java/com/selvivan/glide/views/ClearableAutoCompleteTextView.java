/*
 * An auto-complete text field whose end compound drawable acts as a clear button while edit mode
 * is on: activateEditionMode makes this view its own touch listener, and a finger lifted over that
 * icon empties the text and calls the OnClearListener.
 */
package com.selvivan.glide.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ClearableAutoCompleteTextView extends AutoCompleteTextViewCompatTint implements View.OnTouchListener {

    public interface OnClearListener {
        void onClear();
    }

    /**
     * onTouch already empties the text before calling any listener, so this default repeats that
     * step and a replacement only adds behavior.
     */
    public final OnClearListener defaultClearListener = () -> ClearableAutoCompleteTextView.this.setText("");

    public OnClearListener onClearListener = defaultClearListener;

    public ClearableAutoCompleteTextView(Context context) {
        super(context);
    }

    public ClearableAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClearableAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void activateEditionMode(boolean edition) {
        if (edition)
            ClearableAutoCompleteTextView.this.setOnTouchListener(this);
        else
            ClearableAutoCompleteTextView.this.setOnTouchListener(null);
    }

    public OnClearListener getOnClearListener() {
        return onClearListener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Index 2 of getCompoundDrawables is the right-hand drawable; without it there is nothing
        // to tap.
        if (getCompoundDrawables()[2] == null) {
            return false;
        }


        if (event.getAction() != MotionEvent.ACTION_UP) {
            return false;
        }


        // Hit test on the icon's strip at the right edge; e.g. width 400, right padding 16 and
        // icon width 48 make any x above 336 a clear tap.
        if (event.getX() > getWidth() - getPaddingRight() - getCompoundDrawables()[2].getIntrinsicWidth()) {
            this.setText("");
            onClearListener.onClear();
            return true;
        }

        // An ACTION_UP away from the icon gets normal handling.
        return false;
    }

    public void setOnClearListener(final OnClearListener onClearListener) {
        this.onClearListener = onClearListener;
    }
}
