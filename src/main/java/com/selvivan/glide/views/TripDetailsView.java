/*
 * Renders a collapsible booking summary. Tapping the title toggles the content and swaps the
 * title's arrow. setBooking() fills the start date, start place and description. It then shows
 * either the end date for a round trip or the end place for a one-way trip. A null booking hides
 * the whole view.
 */
package com.selvivan.glide.views;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.selvivan.glide.R;
import com.selvivan.glide.models.booking.AbstractBooking;
import com.selvivan.glide.utils.DateHelper;
import com.selvivan.glide.utils.ThemeUtils;

public class TripDetailsView extends LinearLayout {

    public View layoutContent;
    public TextView tvTitle;
    public TextView tvStartDate;
    public TextView tvEndDate;
    public TextView tvStartAddress;
    public TextView tvEndAddress;
    public ImageView ivArrowDate;
    public ImageView ivArrowAddress;
    public TextView tvDescription;

    public TripDetailsView(Context context) {
        super(context);
        inflate(context);
    }

    public TripDetailsView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        inflate(context);
    }

    public TripDetailsView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public TripDetailsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        inflate(context);
    }

    private void inflate(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_trip_details, this, true);
        tvTitle = findViewById(R.id.tv_trip_details_title);
        layoutContent = findViewById(R.id.layout_trip_details_content);
        tvStartDate = findViewById(R.id.trip_details_tv_start_date);
        tvEndDate = findViewById(R.id.trip_details_tv_end_date);
        tvStartAddress = findViewById(R.id.trip_details_tv_start_address);
        tvEndAddress = findViewById(R.id.trip_details_tv_end_address);
        tvDescription = findViewById(R.id.trip_details_tv_description);
        ivArrowDate = findViewById(R.id.trip_details_iv_arrow_date);
        ivArrowAddress = findViewById(R.id.trip_details_iv_arrow_address);
        tvTitle.setOnClickListener(view -> {
            // The arrow is chosen from the visibility after the toggle: an up arrow when the
            // content is now expanded, a down arrow when collapsed.
            layoutContent.setVisibility(layoutContent.getVisibility() == VISIBLE ? GONE : VISIBLE);
            int drawableRes = this.layoutContent.getVisibility() == VISIBLE ? R.drawable.ic_keyboard_arrow_up_dark_grey_24dp : R.drawable.ic_keyboard_arrow_down_dark_grey_24dp;
            tvTitle.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, ThemeUtils.getTintedDrawableFromRes(getContext(), drawableRes), null);
        });
    }

    public void setBooking(AbstractBooking booking) {
        if (booking != null) {
            setVisibility(VISIBLE);
            // A missing start passes a null date to DateHelper.prettyDateTime().
            tvStartDate.setText(DateHelper.prettyDateTime(getContext(), booking.getStart() != null ? booking.getStart().getDate() : null));

            String startAddress = null;
            // Address text is preferred. When the address is null or its text is empty, the
            // parking name is used instead. For example, an empty address text plus a parking
            // gives the parking's name. With neither, null clears the field.
            if (booking.getStart() != null) {
                if (booking.getStart().getAddress() != null && !TextUtils.isEmpty(booking.getStart().getAddress().getAddressText())) {
                    startAddress = booking.getStart().getAddress().getAddressText();
                } else if (booking.getStart().getParking() != null) {
                    startAddress = booking.getStart().getParking().getName();
                }
            }
            tvStartAddress.setText(startAddress);
            tvDescription.setText(booking.getDescription(getContext()));

            // set up end date/address
            if (booking.isRoundTrip()) {
                tvEndDate.setVisibility(VISIBLE);
                ivArrowDate.setVisibility(VISIBLE);
                tvEndAddress.setVisibility(GONE);
                ivArrowAddress.setVisibility(GONE);
                tvEndDate.setText(DateHelper.prettyDateTime(getContext(), booking.getEnd() != null ? booking.getEnd().getDate() : null));
            } else {
                tvEndDate.setVisibility(GONE);
                ivArrowDate.setVisibility(GONE);

                String endAddress = null;
                if (booking.getEnd() != null) {
                    if (booking.getEnd().getAddress() != null && !TextUtils.isEmpty(booking.getEnd().getAddress().getAddressText())) {
                        endAddress = booking.getEnd().getAddress().getAddressText();
                    } else if (booking.getEnd().getParking() != null) {
                        endAddress = booking.getEnd().getParking().getName();
                    }
                }
                // The end address and its arrow are hidden together whenever no end place could be
                // resolved.
                tvEndAddress.setVisibility(TextUtils.isEmpty(endAddress) ? GONE : VISIBLE);
                ivArrowAddress.setVisibility(!TextUtils.isEmpty(endAddress) ? VISIBLE : GONE);
                tvEndAddress.setText(endAddress);
            }
        } else {
            setVisibility(GONE);
        }
    }
}
