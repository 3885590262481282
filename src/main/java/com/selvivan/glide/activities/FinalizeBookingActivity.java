/*
 * Finishes the booking stored as in progress by sending it to the API, then hands the updated
 * booking to the success screen. onCreate loads the booking from preferences and sends it straight
 * away when a connection is found; otherwise the user retries with the button. While the screen is
 * resumed, a repeating runnable re-checks connectivity every two seconds and enables the button
 * only when connected. callFinishBooking shows the progress view, and its success or error
 * callback either opens the success screen or brings the button back and shows the error.
 */
package com.selvivan.glide.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import common.helpers.bundle.util.BitMath;

import com.bluelinelabs.logansquare.LoganSquare;
import com.selvivan.glide.R;
import com.selvivan.glide.models.booking.Booking;
import com.selvivan.glide.network.ApiService;
import com.selvivan.glide.utils.ErrorHelper;
import com.selvivan.glide.utils.Log;
import com.selvivan.glide.utils.PreferenceHelper;
import com.selvivan.glide.utils.analytics.TrackingUtils;
import com.selvivan.glide.utils.notifications.NotificationsUtils;

import java.io.IOException;

public class FinalizeBookingActivity extends BaseAppCompatActivity {
    public static final String TAG = "FinishBookingActivity";

    public View progressView;
    public Button btnFinishBooking;
    public Booking currentBooking;
    /**
     * Created anew in each onResume, so it is null until the first resume; onPause removes the
     * pending check from it.
     */
    public Handler mHandler;

    public static final int CHECK_INTERNET_TIMER = 2000;

    /**
     * Re-posts itself at the end of each run, so checks go on until onPause removes it; this
     * changes only whether the button is enabled, never its visibility.
     */
    public Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            Log.e(TAG, "Internet check");
            boolean isInternetAvailable = ApiService.getInstance(FinalizeBookingActivity.this).verifyConnection();
            btnFinishBooking.setEnabled(isInternetAvailable);
            mHandler.postDelayed(mRunnable, CHECK_INTERNET_TIMER);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finalize_booking);

        // If it's not a booking in progress, leave this activity.
        currentBooking = PreferenceHelper.getInstance().getBookingInProgress();
        // Leaves before any view is looked up, so the view fields stay null in this case.
        if (currentBooking == null) {
            finish();
            return;
        }
        progressView = findViewById(R.id.progress_view);
        TextView tvFinalizeWarning = (TextView) findViewById(R.id.tv_finalize_connectivity_warning);
        btnFinishBooking = (Button) findViewById(R.id.btn_finish_booking);
        tvFinalizeWarning.setText(getString(R.string.finalize_connectivity_warning, btnFinishBooking.getText().toString().toUpperCase()));

        // Sends the request at once when connected, so the user needs the button only after a
        // failure or when offline.
        if (ApiService.getInstance(this).verifyConnection()) {
            callFinishBooking();
        }

        btnFinishBooking.setOnClickListener(view -> callFinishBooking());
    }

    private void callFinishBooking() {
        showHideProgressBar(true);
        ApiService.getInstance(FinalizeBookingActivity.this).finishBooking(currentBooking, true, new ApiService.ApiResult<Booking>() {
            @Override
            public void success(Booking booking) {
                // The server's version replaces the local booking before it is saved; its id is
                // then used for the cleanup below, and it is serialized for the next screen.
                currentBooking = booking;
                // Update the Booking in progress
                PreferenceHelper.getInstance().setBookingInProgress(currentBooking);
                // Remove the stored feedbacks of this booking from the preferences
                PreferenceHelper.getInstance().removeFeedbacksForBooking(currentBooking.getId());
                NotificationsUtils.cancelFinishBookingReminderNotification(FinalizeBookingActivity.this, currentBooking.getId());

                // Tracking
                TrackingUtils.trackFinishBookingEvent(currentBooking, true);

                onBookingFinishSuccess();
            }

            @Override
            public void error(com.selvivan.glide.models.booking.Error error) {
                // Tracking
                TrackingUtils.trackFinishBookingEvent(currentBooking, false);

                onBookingFinishError(error);
            }
        });
    }

    private void onBookingFinishSuccess() {
        Log.d(FinalizeBookingActivity.class.getSimpleName(), "finishBooking success");

        // The booking travels as a JSON string under "booking", with "isFinishSuccess" set to
        // true; this screen finishes only after the intent has been started.
        Intent intent = new Intent(FinalizeBookingActivity.this, BookingSuccessActivity.class);
        // Pass the finish booking object to the success screen
        try {
            intent.putExtra("booking", LoganSquare.serialize(currentBooking));
            intent.putExtra("isFinishSuccess", true);
            startActivity(intent);
            finish();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void onBookingFinishError(com.selvivan.glide.models.booking.Error error) {
        Log.d(FinalizeBookingActivity.class.getSimpleName(), "finishBooking failed");
        // Hides the progress view and shows the button again so the user can retry.
        showHideProgressBar(false);
        ErrorHelper.showErrorMessage(FinalizeBookingActivity.this, error);

    }

    @Override
    public void onPause() {
        mHandler.removeCallbacks(mRunnable);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mHandler = new Handler();
        mHandler.postDelayed(mRunnable, 0);
    }

    /**
     * The button becomes INVISIBLE rather than GONE while the request runs, so it keeps its space
     * in the layout.
     */
    public void showHideProgressBar(boolean show) {
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        btnFinishBooking.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public Bundle getTrackingBundle() {
        Bundle params = BitMath.createBundle("pageTopCategory", "Booking", "pageCategory", "BookingDetails");
        params.putString("screenName", "FinalizeBooking");
        // Evaluated when the bundle is built and stored as the text "true" or "false".
        params.putString("connectedToInternet", String.valueOf(ApiService.getInstance(this).verifyConnection()));
        return params;
    }
}
