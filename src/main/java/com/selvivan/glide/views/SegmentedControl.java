/*
 * Lays out a horizontal row of labelled segments that behave as single-select or multi-select
 * buttons. init(List, boolean) rebuilds the segments from the labels and puts thin separators
 * between them. This view is the click listener for every segment, and selection is stored only in
 * each segment's selected state. onClick updates that state and reports the selected positions to
 * the listener, while setSelectedIndexes changes selection in code without notifying it.
 */
package com.selvivan.glide.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvivan.glide.R;
import com.selvivan.glide.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

public class SegmentedControl extends LinearLayout implements View.OnClickListener {

    /**
     * Holds only the segment views, in label order and without the separators, so a position in
     * this list is the index used for selection.
     */
    public List<View> segments = new ArrayList<>();
    public OnSelectionChangedListener onSelectionChangedListener;
    public boolean multiSelectionEnabled;

    public SegmentedControl(Context context) {
        super(context);
        init(context);
    }

    public SegmentedControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SegmentedControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(21)
    public SegmentedControl(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Deselect all segments
     */
    private void deselectAll() {
        for (int i = 0; i < this.segments.size(); i++) {
            this.segments.get(i).setSelected(false);
        }
    }

    /**
     * Sets full-width params, small padding on all sides and horizontal orientation; every
     * constructor calls it before any items exist.
     */
    private void init(Context context) {
        this.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        int padding = context.getResources().getDimensionPixelSize(R.dimen.padding_small);
        this.setPadding(padding, padding, padding, padding);
        this.setOrientation(HORIZONTAL);
    }

    /**
     * Initialize component
     *
     * @param items                 Present all items of segmented control
     * @param multipleSelectionMode Should user select multiple items?
     */
    public void init(List<String> items, boolean multipleSelectionMode) {
        // The mode is stored even when the item list is empty and the method returns early, which
        // leaves the previous segments in place.
        this.multiSelectionEnabled = multipleSelectionMode;

        if (items == null || items.size() <= 0) {
            return;
        }

        // Remove previous segments
        this.removeAllViews();
        // A fresh list is used so that views from an earlier init no longer take part in
        // selection.
        this.segments = new ArrayList<>();

        LayoutInflater inflater = LayoutInflater.from(getContext());
        int marginOffset = getContext().getResources().getDimensionPixelSize(R.dimen.padding_medium);

        for (String item : items) {
            View segment = inflater.inflate(R.layout.layout_segmented_control_item, this, false);
            TextView textView = (TextView) segment.findViewById(R.id.textView);
            ImageView bgImageView = (ImageView) segment.findViewById(R.id.iv_bg);

            textView.setText(item);
            segment.setOnClickListener(this);

            // With several items, the background image gets a negative padding of the medium
            // spacing on each side that faces a neighbour: only the end for the first, only the
            // start for the last, both for middle ones. A single item keeps no such offset.
            if (items.size() > 1) {
                //handle last or first segments
                boolean last = segments.size() == items.size() - 1;
                boolean first = segments.size() == 0;
                if (last) {
                    bgImageView.setPaddingRelative(-marginOffset, 0, 0, 0);
                } else if (first) {
                    bgImageView.setPaddingRelative(0, 0, -marginOffset, 0);
                } else {
                    bgImageView.setPaddingRelative(-marginOffset, 0, -marginOffset, 0);
                }
                addView(segment);
                segments.add(segment);

                // Every segment but the last is followed by a separator, so n items get n - 1
                // separators, each 1dp converted to pixels and drawn in the primary color.
                if (!last) {
                    View separator = new View(getContext());
                    float separatorWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
                    separator.setLayoutParams(new ViewGroup.LayoutParams((int) separatorWidth, LayoutParams.MATCH_PARENT));
                    separator.setBackgroundColor(ThemeUtils.getPrimaryColor(getContext()));
                    addView(separator);
                }

            } else {
                addView(segment);
                segments.add(segment);
            }
        }
    }

    public OnSelectionChangedListener getOnSelectionChangedListener() {
        return this.onSelectionChangedListener;
    }

    /**
     * Indexes are collected in ascending order from the segments' selected state.
     */
    public List<Integer> getSelectedIndexes() {
        List<Integer> selection = new ArrayList<>();
        for (int i = 0; i < this.segments.size(); i++) {
            if (this.segments.get(i).isSelected()) {
                selection.add(i);
            }
        }
        return selection;
    }

    @Override
    public void onClick(View v) {
        // Switch selection
        boolean isSelected = v.isSelected();
        // In single mode, tapping an unselected segment first clears all others. Tapping the
        // already selected one returns before any change or callback, so a tap never leaves single
        // mode with nothing selected.
        if (!this.multiSelectionEnabled) {
            if (!isSelected) {
                // Deselect all at first, because only one at time can be selected
                this.deselectAll();
            } else {
                // Selecting already selected element not permitted in single mode
                return;
            }
        }

        // In multi mode only the tapped segment flips, and the others keep their state.
        v.setSelected(!isSelected);

        // EventListener - selection changed
        if (this.onSelectionChangedListener != null) {
            // The listener always receives the full current selection, not only the segment that
            // changed.
            this.onSelectionChangedListener.onSelectionChanged(this.getSelectedIndexes());
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Only the segments that exist now are updated; segments created by a later init start
        // with their default enabled state.
        for (View view : this.segments) {
            view.setEnabled(enabled);
        }
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener onSelectionChangedListener) {
        this.onSelectionChangedListener = onSelectionChangedListener;
    }

    /**
     * Null or an empty list clears every segment. More than one index in single mode is ignored,
     * and the existing selection is kept. Otherwise each segment is selected exactly when its
     * index is in the list, and indexes outside the range match nothing. No listener is called.
     */
    public void setSelectedIndexes(List<Integer> selectedIndexes) {
        if (selectedIndexes == null || selectedIndexes.size() == 0) {
            // Clear selection
            this.deselectAll();
            return;
        }

        // Prevent selection in invalid state
        if (selectedIndexes.size() > 1 && !this.multiSelectionEnabled) {
            return;
        }

        // Process selection
        for (int i = 0; i < this.segments.size(); i++) {
            this.segments.get(i).setSelected(selectedIndexes.contains(i));
        }
    }

    public interface OnSelectionChangedListener {
        void onSelectionChanged(List<Integer> selectedIndexes);
    }
}
