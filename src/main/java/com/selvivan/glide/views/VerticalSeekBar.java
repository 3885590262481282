/*
 * A seek bar that is drawn and operated vertically, with its maximum at the top. It swaps width
 * and height in the measure and size callbacks, rotates the canvas when drawing, and maps the
 * touch Y position to progress itself.
 */
package com.selvivan.glide.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

public class VerticalSeekBar extends AppCompatSeekBar {
    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(final Context context, final AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public VerticalSeekBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas c) {
        // Rotating by -90 degrees turns the drawing counterclockwise, and the -height shift moves
        // it back into view, so the start of the track sits at the bottom.
        c.rotate(-90);
        c.translate(-getHeight(), 0);
        super.onDraw(c);
    }

    @Override
    public synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The swapped specs let the base class measure a horizontal bar, and its result is then
        // swapped back to a tall shape.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(),
                getMeasuredWidth());
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Passing swapped sizes makes the base class lay out its track as a horizontal bar of
        // length h.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // The top maps to max and the bottom to 0. For example, with max 100 and height
                // 400, a touch at y = 100 gives 100 - 25 = 75. Values past either end are clamped
                // by the base seek bar.
                setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                break;
        }
        // Every event is consumed while the view is enabled, including actions that are not
        // handled, such as cancel.
        return true;
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // Re-runs the size callback after each progress change so the rotated drawing is updated.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }
}
