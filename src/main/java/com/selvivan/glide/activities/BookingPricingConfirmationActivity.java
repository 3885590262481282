package com.selvivan.glide.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.selvivan.glide.R;
import com.selvivan.glide.models.SessionData;
import com.selvivan.glide.models.booking.Booking;
import com.selvivan.glide.models.booking.BookingCreate;
import com.selvivan.glide.models.booking.Error;
import com.selvivan.glide.network.ApiService;
import com.selvivan.glide.utils.ErrorHelper;
import com.selvivan.glide.utils.Log;
import com.selvivan.glide.utils.ModelsHelper;
import com.selvivan.glide.utils.analytics.TrackingUtils;
import com.selvivan.glide.views.PricingView;
import com.selvivan.glide.views.TripDetailsView;

/**
 * Private usage is paid: before a private booking is made, the member sees its price, the
 * kilometres included and the safety deposit, and confirms. The booking request comes as
 * LoganSquare JSON in the "booking" extra; on confirmation it is created (or, when the search
 * modifies a booking, the original is updated) and the booking the server returns goes back in
 * the "booking" extra with RESULT_OK.
 */
public class BookingPricingConfirmationActivity extends BaseAppCompatActivity {

    public static final String PARAM_BOOKING = "booking";
    public static final String PARAM_LAST_SEARCH_EMPTY = "lastSearchEmpty";

    public BookingCreate bookingCreate;
    public boolean lastSearchEmpty;
    public Button btnConfirm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bookingCreate = ModelsHelper.loadFromJsonString(BookingCreate.class, getIntent().getStringExtra(PARAM_BOOKING));
        if (bookingCreate == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        lastSearchEmpty = getIntent().getBooleanExtra(PARAM_LAST_SEARCH_EMPTY, false);

        setContentView(R.layout.activity_booking_pricing_confirmation);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setUpActionBar();
        View btnBack = findViewById(R.id.btn_back);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(view -> onBackPressed());

        TripDetailsView tripDetailsView = findViewById(R.id.pricing_confirmation_trip_details);
        tripDetailsView.setBooking(bookingCreate);

        PricingView pricingView = findViewById(R.id.pricing_confirmation_pricing);
        pricingView.setBooking(bookingCreate);
        pricingView.setExpandable(false);

        TextView tvSafetyDeposit = findViewById(R.id.tv_safety_deposit);
        String safetyDeposit = bookingCreate.getSafetyDepositAmountText();
        tvSafetyDeposit.setText(safetyDeposit == null ? null : getString(R.string.pricing_confirmation_safety_deposit, safetyDeposit));
        tvSafetyDeposit.setVisibility(safetyDeposit == null ? View.GONE : View.VISIBLE);

        btnConfirm = findViewById(R.id.btn_confirm_pricing);
        btnConfirm.setOnClickListener(view -> confirmBooking());
    }

    private void confirmBooking() {
        showProgressBar();
        btnConfirm.setEnabled(false);
        ApiService.ApiResult<Booking> callback = new ApiService.ApiResult<Booking>() {
            @Override
            public void success(Booking booking) {
                hideProgressBar();
                setResult(RESULT_OK, new Intent().putExtra(PARAM_BOOKING, ModelsHelper.toJsonString(booking)));
                finish();
            }

            @Override
            public void error(Error error) {
                Log.d(BookingPricingConfirmationActivity.class.getSimpleName(), "booking refused: " + error.getStatus());
                hideProgressBar();
                btnConfirm.setEnabled(true);
                TrackingUtils.trackCreateBookingEvent(bookingCreate, lastSearchEmpty, false);
                ErrorHelper.showErrorMessage(BookingPricingConfirmationActivity.this, error);
            }
        };
        String originalBookingId = SessionData.getInstance().getSearchBooking() != null
                ? SessionData.getInstance().getSearchBooking().getOriginalBookingId() : null;
        if (!TextUtils.isEmpty(originalBookingId)) {
            ApiService.getInstance(this).updateBooking(bookingCreate, originalBookingId, callback);
        } else {
            ApiService.getInstance(this).createBooking(bookingCreate, callback);
        }
    }

    @Override
    public Bundle getTrackingBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("pageTopCategory", "Search");
        bundle.putString("pageCategory", "PricingConfirmation");
        bundle.putString("screenName", "PricingConfirmation");
        return bundle;
    }
}
