/*
 * Renders a third-level tree node as a single text row from its TreeItem. It does not override
 * toggle, so expanding or collapsing leaves this row's icons and colors as they were inflated.
 */
package com.selvivan.glide.views.TreeView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.selvivan.glide.R;
import com.unnamed.b.atv.model.TreeNode;

public class TreeViewThirdLvlHolder extends TreeNode.BaseNodeViewHolder<TreeViewHolder.TreeItem> {

    public final Context context;

    public TreeViewThirdLvlHolder(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public View createNodeView(final TreeNode node, final TreeViewHolder.TreeItem value) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.ui_treeview_third, null, false);
        // Kept as a local and not stored in a field, so nothing can update this row's text after
        // it is created.
        TextView tvValue = view.findViewById(R.id.textView);
        tvValue.setText(value.getText());

        return view;
    }
}
