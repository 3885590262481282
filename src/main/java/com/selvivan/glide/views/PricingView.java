/*
 * Shows an estimated-price summary for private car-sharing bookings as bulleted, partly bold text
 * under a title that collapses and expands the details. setBooking builds that text and hides the
 * whole widget when the booking does not qualify. setExpandable, called with true during
 * inflation, decides whether tapping the title toggles the details or whether they stay
 * permanently shown.
 */
package com.selvivan.glide.views;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.selvivan.glide.R;
import com.selvivan.glide.models.booking.AbstractBooking;
import com.selvivan.glide.models.booking.SharingType;
import com.selvivan.glide.models.booking.UsageType;
import com.selvivan.glide.utils.ThemeUtils;

import java.util.Locale;

/**
 * Widget for Pricing Info.
 */
public class PricingView extends LinearLayout {

    public TextView tvTitle;
    public TextView tvPricingDetails;

    public PricingView(Context context) {
        super(context);
        inflate(context);
    }

    public PricingView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        inflate(context);
    }

    public PricingView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public PricingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        inflate(context);
    }

    /**
     * Flips the details between VISIBLE and GONE, then reads the new state to pick the up or down
     * arrow drawn at the end of the title.
     */
    private void expandCollapse() {
        tvPricingDetails.setVisibility(tvPricingDetails.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        int tintedDrawableRes = tvPricingDetails.getVisibility() == View.VISIBLE ? R.drawable.ic_keyboard_arrow_up_dark_grey_24dp
                : R.drawable.ic_keyboard_arrow_down_dark_grey_24dp;
        tvTitle.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                ThemeUtils.getTintedDrawableFromRes(getContext(), tintedDrawableRes), null);
    }

    /**
     * Attaches the layout and caches both text views before enabling the toggle, because
     * setExpandable and setBooking use these fields.
     */
    private void inflate(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_pricing, this, true);
        tvTitle = (TextView) findViewById(R.id.tv_pricing_details_title);
        tvPricingDetails = (TextView) findViewById(R.id.tv_pricing_details);
        setExpandable(true);
    }

    /**
     * Text is built only for a non-null CAR_SHARING booking whose car-sharing info is present and
     * has usage type PRIVATE. In every other case the text stays null, the details are cleared and
     * the widget becomes GONE.
     */
    public void setBooking(AbstractBooking booking) {
        Spanned text = null;
        if (booking != null && booking.getType() == SharingType.CAR_SHARING && booking.getCarSharingInfo() != null && UsageType.PRIVATE == booking
                .getCarSharingInfo()
                .getUsageType()) {
            SpannableStringBuilder sb = new SpannableStringBuilder("• ");
            sb.append(getContext().getString(R.string.estimated_price));
            sb.append(getContext().getString(R.string.colon_separator));
            // The from offset marks where the price starts, so only the price text is bold.
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended later from inheriting the bold.
            int from = sb.length();
            sb.append(booking.getPriceText());
            sb.setSpan(new StyleSpan(Typeface.BOLD), from, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            long freeKms = booking.getFreeKms();
            // Falls back to 0 when the cost object is missing, which suppresses the per-km line
            // below.
            double pricePerKm =
                    (booking.getCarSharingInfo() != null && booking.getCarSharingInfo().getCost() != null) ? booking.getCarSharingInfo()
                            .getCost()
                            .getPricePerKm() : 0;

            // The free-km line appears when either value is positive, so with freeKms 0 and
            // pricePerKm 0.35 it still reads "• 0 KM " followed by the free-km text.
            if (freeKms > 0 || pricePerKm > 0) {
                sb.append("\n• ");
                from = sb.length();
                sb.append(String.valueOf(freeKms)).append(" KM ");
                sb.setSpan(new StyleSpan(Typeface.BOLD), from, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.append(getContext().getString(R.string.free_kms_included));
            }

            if (pricePerKm > 0) {
                sb.append("\n• ");
                from = sb.length();
                // Two decimals in the default locale, so 0.35 may print as "0,35" on devices that
                // use a comma, followed by the booking's currency symbol.
                sb.append(String.format(Locale.getDefault(), "%.2f %s ", pricePerKm, booking.getCurrencySymbol()));
                sb.setSpan(new StyleSpan(Typeface.BOLD), from, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.append(getContext().getString(R.string.price_per_kms));
            }

            text = sb;
        }
        tvPricingDetails.setText(text);
        // The widget is shown only when some text was built, which here means only for qualifying
        // bookings.
        setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /**
     * With true, title taps call expandCollapse and the current arrow icon is left as it is. With
     * false, the listener and the end drawable are removed and the details are forced visible, so
     * they cannot remain collapsed with no way to reopen them.
     */
    public void setExpandable(boolean expandable) {
        if (expandable) {
            tvTitle.setOnClickListener(v -> expandCollapse());
        } else {
            tvTitle.setOnClickListener(null);
            tvTitle.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
            tvPricingDetails.setVisibility(VISIBLE);
        }
    }
}
