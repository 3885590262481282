/*
 * Stand-in for the SectionedRecyclerViewAdapter library (io.github.luizgrp), which no registry
 * serves, written from its callers: a RecyclerView adapter that lays its sections one after the
 * other, each as its header (view type 0 in getSectionItemViewType) then its items.
 */
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_ITEM = 1;

    private final List<Section> sections = new ArrayList<>();

    public void addSection(Section section) {
        sections.add(section);
    }

    /** The section holding an adapter position and the position within it (-1 for its header). */
    private int[] locate(int position) {
        int start = 0;
        for (int i = 0; i < sections.size(); i++) {
            Section section = sections.get(i);
            int header = section.hasHeader() ? 1 : 0;
            int size = header + section.getContentItemsTotal();
            if (position < start + size) {
                return new int[]{i, position - start - header};
            }
            start += size;
        }
        throw new IndexOutOfBoundsException("position " + position + " is past the last section");
    }

    /** VIEW_TYPE_HEADER for a section's header, VIEW_TYPE_ITEM for its items. */
    public int getSectionItemViewType(int position) {
        return locate(position)[1] < 0 ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (Section section : sections) {
            count += (section.hasHeader() ? 1 : 0) + section.getContentItemsTotal();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // one header type and one item type per section, since each section has its own layouts
        int[] at = locate(position);
        return at[0] * 2 + (at[1] < 0 ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Section section = sections.get(viewType / 2);
        boolean header = viewType % 2 == VIEW_TYPE_HEADER;
        View view = LayoutInflater.from(parent.getContext()).inflate(
                header ? section.parameters.headerResourceId : section.parameters.itemResourceId, parent, false);
        return header ? section.getHeaderViewHolder(view) : section.getItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int[] at = locate(position);
        if (at[1] < 0) {
            sections.get(at[0]).onBindHeaderViewHolder(holder);
        } else {
            sections.get(at[0]).onBindItemViewHolder(holder, at[1]);
        }
    }
}
