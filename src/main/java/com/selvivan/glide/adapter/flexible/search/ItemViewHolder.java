/*
 * Holds a timeline row: the root view, which takes clicks and carries the position tag, and its
 * tv_hour TextView that shows the time.
 */
package com.selvivan.glide.adapter.flexible.search;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selvivan.glide.R;

public class ItemViewHolder extends RecyclerView.ViewHolder {
    public final View rootView;
    public final TextView hourView;

    public ItemViewHolder(@NonNull View itemView) {
        super(itemView);

        rootView = itemView;
        hourView = itemView.findViewById(R.id.tv_hour);
    }
}
