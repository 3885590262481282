/*
 * Fills a ListView with damage reports grouped under vehicle-part headers, built from one mixed
 * list of items. Each item's class picks its row type: FeedbackReport items become damage rows,
 * and anything else is cast to VehiclePart and shown as a header. Damage rows show a thumbnail,
 * the damage zone and type, and a comment marker. Taps are reported back through
 * DamageAdapterListener, which receives the FeedbackReport read from the tapped view's tag.
 */
package com.selvivan.glide.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.selvivan.glide.R;
import com.selvivan.glide.models.booking.FeedbackReport;
import com.selvivan.glide.models.booking.VehiclePart;
import com.selvivan.glide.utils.ThemeUtils;

import java.io.File;

public class DamageAdapter extends ArrayAdapter<Object> {

    public static final int TYPE_HEADER = 0;
    public static final int TYPE_CONTENT = 1;

    public DamageAdapterListener listener;
    public boolean highlightFirstSectionHeader = false;

    public DamageAdapter(Context context, DamageAdapterListener listener) {
        // The layout id passed here is ArrayAdapter's default row, but getView below inflates its
        // own layouts and never uses it.
        super(context, R.layout.damage_report_grouped_item_header);
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {

        // Every item that is not a FeedbackReport is treated as a header, so any item that is not
        // a VehiclePart would fail the cast in getView.
        if (getItem(position) instanceof FeedbackReport)
            return TYPE_CONTENT;

        return TYPE_HEADER;
    }

    @Override
    public int getViewTypeCount() {
        // Declaring two types lets the ListView pass getView only a convertView inflated for the
        // same type, which is why getView reuses it without checking its layout.
        return 2;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        int viewType = getItemViewType(position);
        View view = convertView;

        if (view == null) {
            if (viewType == TYPE_HEADER)

                view = LayoutInflater.from(getContext()).inflate(R.layout.damage_report_grouped_item_header, parent, false);
            else
                view = LayoutInflater.from(getContext()).inflate(R.layout.layout_damage_item, parent, false);
        }

        if (viewType == TYPE_HEADER) {{

            VehiclePart vehiclePart = (VehiclePart) getItem(position);
            if (vehiclePart == null) return view;

            // This cast requires the root view of the header layout to be a TextView.
            TextView tvHeader = (TextView) view;
            tvHeader.setText(vehiclePart.getNameTranslated(view.getContext()));

            // Only the header at position 0 is highlighted, and only when
            // highlightFirstSectionHeader is set. Every other header gets the default text color
            // and no background, which also resets a recycled header that was once highlighted.
            tvHeader.setTextColor(ThemeUtils.getColorFromAttribute(view.getContext(), position == 0 && highlightFirstSectionHeader ? R.attr.glide_control_text_color : R.attr.glide_default_text_color));
            view.setBackgroundColor(position == 0 && highlightFirstSectionHeader ? ThemeUtils.getPrimaryColor(view.getContext()) : 0);

                //Ensure not getting messed up by the recycler
                view.setClickable(false);
                view.setOnClickListener(null);
            }

        } else {
                FeedbackReport damageReport = (FeedbackReport) getItem(position);
                if (damageReport == null) return view;

                ImageView ivDamagePhoto = view.findViewById(R.id.iv_damage_photo);
                ImageView ivNoDamagePhoto = view.findViewById(R.id.iv_no_damage_photo);
                TextView tvDamageZone = view.findViewById(R.id.tv_damage_zone);
                TextView tvDamageType = view.findViewById(R.id.tv_damage_type);
                ImageButton btnActionDamage = view.findViewById(R.id.btn_right);
                View ivComment = view.findViewById(R.id.iv_comment_icon);

                ivComment.setVisibility(TextUtils.isEmpty(damageReport.getComment()) ? View.GONE : View.VISIBLE);

                tvDamageZone.setText(damageReport.getDamageAreaTranslated(tvDamageZone.getContext()));
                tvDamageType.setText(damageReport.getDamageTypeTranslated(tvDamageType.getContext()));

                // Both thumbnail sources are resized to this square pixel size.
                int size = ivDamagePhoto.getContext().getResources().getDimensionPixelSize(R.dimen.vehicle_side_photo_size);

                // A remote thumbnail URL takes precedence over a local file path. With neither,
                // the placeholder image is shown instead.
                if (!TextUtils.isEmpty(damageReport.getFileThumbnailUrl())) {

                    Glide.with(ivDamagePhoto.getContext())
                         .load(damageReport.getFileThumbnailUrl())
                         .apply(new RequestOptions().override(size, size))
                         .into(ivDamagePhoto);

                    ivDamagePhoto.setVisibility(View.VISIBLE);
                    ivNoDamagePhoto.setVisibility(View.GONE);
                } else if (!TextUtils.isEmpty(damageReport.getLocalFilePath())) {

                    Glide.with(ivDamagePhoto.getContext())
                         .load(new File(damageReport.getLocalFilePath()))
                         .apply(new RequestOptions().override(size, size))
                         .into(ivDamagePhoto);

                    ivDamagePhoto.setVisibility(View.VISIBLE);
                    ivNoDamagePhoto.setVisibility(View.GONE);
                } else {
                    // Clearing the bitmap stops a recycled row from keeping an earlier report's
                    // photo.
                    ivDamagePhoto.setImageBitmap(null);
                    ivNoDamagePhoto.setVisibility(View.VISIBLE);
                    ivDamagePhoto.setVisibility(View.GONE);
                }

                // A report with an id gets an arrow that opens it, just like a row tap. A report
                // without an id gets a delete icon that calls onDeleteItem instead.
                if (!TextUtils.isEmpty(damageReport.getId())) {
                    btnActionDamage.setImageResource(R.drawable.ic_hardware_keyboard_arrow_right);
                    btnActionDamage.setOnClickListener(itemOnClickListener);
                } else {
                    btnActionDamage.setImageResource(R.drawable.ic_delete_white_24dp);
                    btnActionDamage.setOnClickListener(deleteDamageOnClickListener);
                }

            // Both click listeners read the report from the tag of the view they are set on, so
            // the button and the row each need the tag.
            btnActionDamage.setTag(damageReport);

            view.setTag(damageReport);
            view.setClickable(true);
            view.setOnClickListener(itemOnClickListener);
        }

        return view;
    }

    public void setHighlightFirstSectionHeader(boolean highlightFirstSectionHeader) {
        // This setter triggers no refresh, so the change shows only when rows are next drawn.
        this.highlightFirstSectionHeader = highlightFirstSectionHeader;
    }

    public interface DamageAdapterListener {
        void onSelectItem(FeedbackReport feedbackReport);
        void onDeleteItem(FeedbackReport feedbackReport);
    }

    public View.OnClickListener itemOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // With no listener set, the tap is ignored.
            if (listener != null)
                listener.onSelectItem(((FeedbackReport) view.getTag()));

        }
    };

    public View.OnClickListener deleteDamageOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (listener != null)
                listener.onDeleteItem(((FeedbackReport) view.getTag()));

        }
    };
}
