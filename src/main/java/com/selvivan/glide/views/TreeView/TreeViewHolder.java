/*
 * Defines TreeItem, the text payload that every holder in this package renders, and a basic holder
 * that shows that text in a single row.
 */
package com.selvivan.glide.views.TreeView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.selvivan.glide.R;
import com.unnamed.b.atv.model.TreeNode;

public class TreeViewHolder extends TreeNode.BaseNodeViewHolder<TreeViewHolder.TreeItem> {

    public TreeViewHolder(final Context context) {
        super(context);
    }

    @Override
    public View createNodeView(final TreeNode node, final TreeItem value) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.ui_treeview, null, false);
        final TextView tvValue = view.findViewById(R.id.node_value);
        // textOf reads the field directly, the same as getText, so a null value throws a
        // NullPointerException.
        tvValue.setText(TreeItem.textOf(value));

        return view;
    }

    public static class TreeItem {

        public TreeItem(final String text) {
            this.text = text;
        }

        /**
         * Public and mutable, but each holder copies it into its TextView once in createNodeView,
         * so later changes do not reach rows already built.
         */
        public String text;

        public String getText() {
            return text;
        }

        /**
         * Only replaces the stored text; the parameter name does not change what happens.
         */
        public void setText(final String translation) {
            this.text = translation;
        }

        public static String textOf(final TreeItem treeItem) {
            return treeItem.text;
        }
    }
}
