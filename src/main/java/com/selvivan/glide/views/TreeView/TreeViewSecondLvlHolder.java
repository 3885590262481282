/*
 * Renders a second-level tree node with a leading arrow that points right when collapsed and down
 * when expanded. The text takes the theme's primary color while expanded and gray otherwise.
 * toggle relies on createNodeView having stored tvValue first.
 */
package com.selvivan.glide.views.TreeView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import com.selvivan.glide.R;
import com.selvivan.glide.utils.ThemeUtils;
import com.unnamed.b.atv.model.TreeNode;

public class TreeViewSecondLvlHolder extends  TreeNode.BaseNodeViewHolder<TreeViewHolder.TreeItem>  {

    public TextView tvValue;
    public final Context context;
    /**
     * Read once in the constructor, so a theme change after construction is not picked up.
     */
    public @ColorInt int primaryColor;

    public TreeViewSecondLvlHolder(final Context context) {
        super(context);
        this.context = context;
        primaryColor = ThemeUtils.getPrimaryColor(context);
    }

    @Override
    public View createNodeView(final TreeNode node, final TreeViewHolder.TreeItem value) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.ui_treeview_second, null, false);
        tvValue = view.findViewById(R.id.textView);
        tvValue.setText(value.getText());

        return view;
    }

    @Override
    public void toggle(final boolean active) {
        // Unlike the first level, the arrow goes in the start (left) slot and the other three
        // slots are cleared.
        tvValue.setCompoundDrawablesWithIntrinsicBounds(
                context.getDrawable((active ?
                        R.drawable.ic_hardware_keyboard_arrow_down : R.drawable.ic_hardware_keyboard_arrow_right)),
                null, null, null);
        // An expanded node uses the cached primary color, and a collapsed one uses the gray
        // resource, which is looked up on each toggle.
        tvValue.setTextColor(active ? primaryColor : context.getColor(R.color.gray));
        super.toggle(active);
    }
}
