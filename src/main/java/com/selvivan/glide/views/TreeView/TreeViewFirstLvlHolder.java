/*
 * Renders a first-level tree node as a text row and swaps a trailing add or remove icon as the
 * node expands or collapses. createNodeView must run before toggle, because toggle draws on the
 * TextView that createNodeView stores.
 */
package com.selvivan.glide.views.TreeView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.selvivan.glide.R;
import com.unnamed.b.atv.model.TreeNode;

public class TreeViewFirstLvlHolder extends TreeNode.BaseNodeViewHolder<TreeViewHolder.TreeItem> {

    /**
     * Null until createNodeView runs, then points at the most recently created row.
     */
    public TextView tvValue;
    public final Context context;

    public TreeViewFirstLvlHolder(final Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public View createNodeView(final TreeNode node, final TreeViewHolder.TreeItem value) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        // No parent is passed, so the row is not attached here; the returned view goes back to the
        // caller.
        final View view = inflater.inflate(R.layout.ui_treeview_first, null, false);
        tvValue = view.findViewById(R.id.textView);
        tvValue.setText(value.getText());

        return view;
    }

    @Override
    public void toggle(final boolean active) {
        // The icon goes in the end (right) slot: an expanded node shows the remove icon, a
        // collapsed one shows the add icon.
        tvValue.setCompoundDrawablesWithIntrinsicBounds(null, null,
                context.getDrawable((active ?
                        R.drawable.ic_content_remove_grey : R.drawable.ic_content_add_grey)), null);
        super.toggle(active);
    }
}
