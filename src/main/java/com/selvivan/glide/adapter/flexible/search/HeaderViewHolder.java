/*
 * Holds a section header whose root view is itself the title TextView; any other root type fails
 * the cast.
 */
package com.selvivan.glide.adapter.flexible.search;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class HeaderViewHolder extends RecyclerView.ViewHolder {
    public final TextView titleView;

    public HeaderViewHolder(@NonNull View itemView) {
        super(itemView);

        titleView = (TextView) itemView;
    }
}
