/*
 * Shows the member's saved payment card, or an empty state when there is none, and lets the user
 * start adding or updating a card. Each onResume fetches the payment from the API and passes the
 * result to initViews, which toggles the card block and the button label; the callback also
 * updates hasCard. hasCard starts from an intent extra and feeds both tracking bundles. When a
 * PAYMENT_REQUEST result comes back OK with a message, the activity shows the message and fetches
 * again at once. It then fetches once more after a second through a Handler, whose pending call
 * onDestroy removes.
 */
package com.selvivan.glide.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import support.outline.common.helpers.BitMath;

import com.selvivan.glide.R;
import com.selvivan.glide.models.account.Payment;
import com.selvivan.glide.models.booking.Error;
import com.selvivan.glide.network.ApiService;
import com.selvivan.glide.utils.AlertDialogHelper;
import com.selvivan.glide.utils.Log;
import com.selvivan.glide.utils.analytics.TrackingUtils;

/**
 * Payment model activity
 */
public class PaymentActivity extends BaseAppCompatActivity {

    /**
     * Intent extra read in onCreate to seed hasCard before the first fetch completes; when it is
     * missing, hasCard is false.
     */
    public static final String KEY_HAS_CARD = "hasCard";

    // Access request code
    public static final int PAYMENT_REQUEST = 308;

    // Progress bar
    public View progressView;

    // View
    public TextView tvNoPaymentMethod;
    public View layoutPaymentInfo;
    public TextView cardType;
    public TextView cardNumber;
    public TextView cardExpirationDate;
    public Button btnUpdatePaymentMethod;
    public boolean hasCard = false;

    /**
     * Created only in onActivityResult, so it can still be null in onDestroy.
     */
    public Handler callPaymentWsHandler;

    /**
     * Posted with a delay; runOnUiThread makes the fetch and its view updates run on the main
     * thread.
     */
    public Runnable callPaymentWsRunnable = () -> runOnUiThread(this::callPaymentWs);

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_payment);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setUpActionBar();

        View backButton  = findViewById(R.id.btn_back);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(v -> onBackPressed());

        progressView           = findViewById(R.id.progress_view);
        tvNoPaymentMethod      = findViewById(R.id.tv_no_payment_method);
        cardType               = findViewById(R.id.tv_payment_card_type_title);
        cardNumber             = findViewById(R.id.tv_payment_card_number);
        cardExpirationDate     = findViewById(R.id.tv_payment_card_expiration_date);
        btnUpdatePaymentMethod = findViewById(R.id.payment_btn_update);
        layoutPaymentInfo      = findViewById(R.id.layout_payment_info);

        btnUpdatePaymentMethod.setOnClickListener(v -> {
            showPaymentCardAuthorization();
            // The screen view is recorded with hasCard as it stands when the button is tapped.
            trackAddPaymentPopupScreen();
        });

        hasCard = getIntent().getBooleanExtra(KEY_HAS_CARD, false);
    }

    @Override
    public void onDestroy() {
        if (callPaymentWsHandler != null) {
            // Drops a pending delayed fetch so it does not run after the activity is gone.
            callPaymentWsHandler.removeCallbacks(callPaymentWsRunnable);
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refetches on every return to the screen, so a card changed in another screen shows up
        // here.
        callPaymentWs();
    }

    /**
     * Call payment web service
     */
    private void callPaymentWs() {

        ApiService apiService = ApiService.getInstance(PaymentActivity.this);
        showProgressBar();
        apiService.getPayment(new ApiService.ApiResult<Payment>() {
            @Override
            public void error(Error error) {
                Log.d("error payment", error.getStatus() + " " + error.getMessage());
                hideProgressBar();

                // Status 204 is handled as "no card", so the empty state is shown. Any other error
                // leaves the views and hasCard as they were.
                if (error.getStatus() == 204) {
                    initViews(null);
                    hasCard = false;
                }

                trackFetchPaymentEvent(false);
            }

            @Override
            public void success(Payment result) {
                hideProgressBar();

                initViews(result);
                // A null result also counts as no card, so the event label is "false" both in that
                // case and on failure.
                hasCard = result != null;

                trackFetchPaymentEvent(hasCard);
            }
        });
    }

    /**
     * Init view and fill card info when open activity
     *
     * @param paymentCard payment card, or null when there is none
     */
    private void initViews(Payment paymentCard) {

        Resources resources = getResources();
        if (paymentCard == null) {
            tvNoPaymentMethod.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the card block's space in the layout, while the no-method text uses
            // GONE in the other branch.
            layoutPaymentInfo.setVisibility(View.INVISIBLE);
            btnUpdatePaymentMethod.setText(R.string.register_add_payment_method);
        } else {
            tvNoPaymentMethod.setVisibility(View.GONE);

            String payType      = resources.getString(R.string.payment_category_card_type, paymentCard.getBrand());
            // Month and year are joined with a dash as returned, with no padding, so month 3 and
            // year 27 give "3-27".
            String payExpire    = paymentCard.getExpiryMonth() + "-" + paymentCard.getExpiryYear();
            String payNumber    = paymentCard.getNumber();
            cardType.setText(payType);
            cardNumber.setText(payNumber);
            cardExpirationDate.setText(payExpire);
            layoutPaymentInfo.setVisibility(View.VISIBLE);
            btnUpdatePaymentMethod.setText(R.string.payment_update_payment_method);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result for PAYMENT_REQUEST that carries a resultMessage is handled here;
        // everything else goes to the superclass.
        if (requestCode == PAYMENT_REQUEST && resultCode == RESULT_OK && data != null && data.hasExtra("resultMessage")) {
            AlertDialogHelper.showOKAlert(PaymentActivity.this, null, data
                    .getStringExtra("resultMessage"));
            callPaymentWs();
            // Besides the immediate fetch, a second fetch runs 1000 ms later. The progress bar is
            // shown again for it, though the first call's callback can hide it earlier.
            callPaymentWsHandler = new Handler();
            showProgressBar();
            callPaymentWsHandler.postDelayed(callPaymentWsRunnable, 1000);

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void trackAddPaymentPopupScreen() {
        Bundle bundle = BitMath.createBundle("pageTopCategory", "Profile",
                "pageCategory", "Payment");
        bundle.putString("screenName", "AddCreditCardPopUp");
        // Sent as the string "true" or "false".
        bundle.putString("hasCreditCard", String.valueOf(hasCard));
        TrackingUtils.trackScreenView(bundle);
    }

    private void trackFetchPaymentEvent(boolean success) {

        Bundle bundle = BitMath.createBundle("eventCategory", "Profile",
                "eventAction", "FetchPaymentMethod");

        bundle.putString("eventLabel", String.valueOf(success));
        TrackingUtils.trackEvent(bundle);

    }

    @Override
    public void hideProgressBar() {
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
    }

    @Override
    public void showProgressBar() {
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public Bundle getTrackingBundle() {
        Bundle bundle = BitMath.createBundle("pageTopCategory", "Profile",
                "pageCategory", "Payment");
        bundle.putString("screenName", "PaymentInformation");
        bundle.putString("hasCreditCard", String.valueOf(hasCard));
        return bundle;
    }
}
