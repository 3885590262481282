/*
 * Shows one day of the timeline: a header with the day's title and one row per time in hours and
 * minutes. Rows marked PARKING_CLOSED are struck through. Each bound row stores its adapter
 * position as a tag, which CalendarAdapter reads on click as a dataSource index.
 */
package com.selvivan.glide.adapter.flexible.search;

import android.graphics.Paint;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.selvivan.glide.R;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;

import java.util.List;

public class CalendarSection extends Section {
    public final String title;
    public final List<FlexibleSearchDate> list;

    public CalendarSection(@NonNull String title,
                           @NonNull List<FlexibleSearchDate> list) {
        // The header layout's root must be a TextView, because HeaderViewHolder casts it.
        super(SectionParameters.builder()
                .itemResourceId(R.layout.layout_flexible_search_calendar_item)
                .headerResourceId(R.layout.layout_flexible_search_calendar_section_header)
                .build());

        this.title = title;
        this.list = list;
    }

    @Override
    public int getContentItemsTotal() {
        return list.size();
    }

    @Override
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new HeaderViewHolder(view);
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
        HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
        headerViewHolder.titleView.setText(title);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
        FlexibleSearchDate flexibleSearchDate = list.get(position);
        // The Joda pattern HH:mm gives 24-hour time, for example 14:05.
        String hourDate = flexibleSearchDate.getDate().toString("HH:mm");
        itemViewHolder.hourView.setText(hourDate);
        // The else branch clears the strike-through, because recycled rows keep their paint flags.
        if( flexibleSearchDate.getAvailability() == FlexibleSearchDate.AvailabilityType.PARKING_CLOSED)
            itemViewHolder.hourView.setPaintFlags(itemViewHolder.hourView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        else itemViewHolder.hourView.setPaintFlags(itemViewHolder.hourView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        itemViewHolder.rootView.setTag(itemViewHolder.getAdapterPosition());

    }
}
