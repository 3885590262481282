/*
 * Collects a rating and an optional comment for the booking whose id comes from the bookingId
 * extra, sends them to the API and tracks the outcome. The rating bar starts at 0, and the first
 * user-made rating reveals the comment field and enables the continue button. Continue builds an
 * NPS object, chooses the booking to report in tracking, starts the request and closes the screen
 * without waiting for the reply.
 */
package com.selvivan.glide.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import outlined.helpers.bundle.util.BitMath;

import com.selvivan.glide.R;
import com.selvivan.glide.models.booking.Booking;
import com.selvivan.glide.models.booking.NPS;
import com.selvivan.glide.network.ApiService;
import com.selvivan.glide.utils.Log;
import com.selvivan.glide.utils.PreferenceHelper;
import com.selvivan.glide.utils.ThemeUtils;
import com.selvivan.glide.utils.analytics.TrackingUtils;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;

import java.util.Objects;

public class NPSActivity extends BaseAppCompatActivity {

    public SimpleRatingBar ratingBarNPS;
    public EditText etCommentNPS;
    public TextView tvCommentNPSTitle;
    public Button btnContinue;
    public String bookingId;

    private void updateEtCommentTitle() {
        // The title shows the rating cast to int, so a fractional rating is truncated, for example
        // 3.5 shows as 3.
        tvCommentNPSTitle.setText(getString(R.string.nps_rating_comment, (int) ratingBarNPS.getRating()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_nps);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setUpActionBar();

        bookingId = getIntent().getStringExtra("bookingId");
        ratingBarNPS = findViewById(R.id.nps_rating_bar);
        etCommentNPS = findViewById(R.id.nps_et_comment);
        TextView tvNPSTitle = findViewById(R.id.nps_tv_title);
        tvNPSTitle.setText(getString(R.string.nps_recommend_service, ThemeUtils.getAppName(this)));
        tvCommentNPSTitle = findViewById(R.id.nps_tv_comment_title);
        btnContinue = findViewById(R.id.nps_btn_continue);

        ratingBarNPS.setRating(0.0f);
        // Any rating under 1 is set back to 1, so the lowest value sent is 1. Only changes made by
        // the user reveal the comment and enable continue, so the initial setRating(0.0f) leaves
        // them as laid out.
        ratingBarNPS.setOnRatingBarChangeListener((simpleRatingBar1, rating, fromUser) -> {
            if (rating < 1) {

                // No rating selected
                ratingBarNPS.setRating(1);
            } else {

                // Valid rating selected
                updateEtCommentTitle();

                // Show comment input field
                if (fromUser) {
                    tvCommentNPSTitle.setVisibility(View.VISIBLE);
                    etCommentNPS.setVisibility(View.VISIBLE);
                    btnContinue.setEnabled(true);
                }
            }
        });

        btnContinue.setOnClickListener(v -> {

            NPS nps = new NPS();
            // Truncated like the title, so the sent value matches the number shown.
            nps.setValue((int) ratingBarNPS.getRating());
            nps.setComment(etCommentNPS.getText().toString().trim());
            Booking bookingInProgress = PreferenceHelper.getInstance().getBookingInProgress();
            // The stored in-progress booking is tracked only when its id equals bookingId;
            // otherwise tracking gets a new Booking carrying just that id.
            if (bookingInProgress == null || !Objects.equals(bookingId, bookingInProgress.getId())) {
                bookingInProgress = new Booking();
                bookingInProgress.setId(bookingId);
            }
            final Booking bookingToTrack = bookingInProgress;
            ApiService.getInstance(this).sendNPSForBooking(bookingId, nps, new ApiService.ApiResult<Void>() {
                @Override
                public void success(Void result) {
                    Log.d("NPS", "NPS sent for booking ");
                    TrackingUtils.trackSendNPSForBookingEvent(bookingToTrack, nps.getValue(), true);
                }

                @Override
                public void error(com.selvivan.glide.models.booking.Error error) {
                    Log.e("NPS", "NPS sending failed");
                    TrackingUtils.trackSendNPSForBookingEvent(bookingToTrack, nps.getValue(), false);
                }
            });
            // Runs right after the request starts, so the screen closes before the reply; the
            // callbacks only log and send the tracking event.
            onBackPressed();
        });
    }

    @Override
    public Bundle getTrackingBundle() {
        // Adds the screen name and an isFromNotification value of "true" to the bundle built by
        // BitMath.bundleOf.
        Bundle trackingBundle = BitMath.bundleOf("pageTopCategory", "Booking", "pageCategory", "BookingDetails");
        trackingBundle.putString("screenName", "NPS");
        trackingBundle.putString("isFromNotification", String.valueOf(true));
        return trackingBundle;
    }
}
