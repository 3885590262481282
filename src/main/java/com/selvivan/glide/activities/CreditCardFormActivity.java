package com.selvivan.glide.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.selvivan.glide.R;
import com.selvivan.glide.models.account.PaymentUrl;
import com.selvivan.glide.network.ApiService;
import com.selvivan.glide.utils.Log;
import com.selvivan.glide.utils.analytics.TrackingUtils;

import java.util.Locale;

/**
 * Opens the payment page in an external app with return URLs appended, and reports the outcome to
 * the caller through setResult.
 */
public class CreditCardFormActivity extends BaseAppCompatActivity {

    public static final String KEY_PAYMENT_RESULT_SUCCESS = "resultSuccess";
    public static final String KEY_PAYMENT_RESULT_MESSAGE = "resultMessage";

    /**
     * Return URLs are matched by prefix, so extra path or query text after them still counts as a
     * match.
     */
    public static final String successUrl = "glide-mobility://";

    public static final String refusedUrl = "https://account.example/#/account?paymentInfosSet=false";

    public static final String errorUrl = "https://account.example/#/account?paymentInfosSet=error";

    public WebView webView;
    public View progressView;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credit_card_form);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setUpActionBar();
        View btnBack = findViewById(R.id.btn_back);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(view -> onBackPressed());

        webView = findViewById(R.id.payment_web_view);
        progressView = findViewById(R.id.payment_progress_view);
        showHideProgress(true);
        webView.setWebViewClient(new WebViewClient() {
            // Only a page starting with one of the three return URLs ends the activity; any other
            // page is left to the default handling.
            @Override public void onPageFinished(WebView view, String url) {
                Log.i("url", "*** " + url);
                boolean success = false;
                String msg = null, eventLabel = "Null";

                if (url.startsWith(successUrl)) {
                    msg = getString(R.string.payment_update_success);
                    success = true;
                    eventLabel = "Authorized";
                } else if (url.startsWith(refusedUrl)) {
                    msg = getString(R.string.payment_wp_refused_error_msg);
                    eventLabel = "Refused";
                } else if (url.startsWith(errorUrl)) {
                    msg = getString(R.string.payment_wp_error_msg);
                    eventLabel = "Error";
                }

                if (msg != null) {
                    trackUpdatePaymentEvent(success, eventLabel);
                    Intent intent = new Intent();
                    intent.putExtra(KEY_PAYMENT_RESULT_SUCCESS, success);
                    intent.putExtra(KEY_PAYMENT_RESULT_MESSAGE, msg);
                    // -1 is RESULT_OK, so success, refusal and error all return OK; callers read
                    // KEY_PAYMENT_RESULT_SUCCESS to tell them apart.
                    setResult(-1, intent);
                    finish();
                } else {
                    super.onPageFinished(view, url);
                }
            }
        });
        // Get gateway URL and open it in an external app
        ApiService api = ApiService.getInstance(this);
        api.getPaymentUrl(new ApiService.ApiResult<PaymentUrl>() {
            @Override public void success(PaymentUrl o) {
                showHideProgress(false);
                String url = o.getUrl();
                // A null or empty URL shows a failure toast but still returns RESULT_OK, with no
                // result extras.
                if (TextUtils.isEmpty(url)) {
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    Toast.makeText(CreditCardFormActivity.this, R.string.payment_method_failure, Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                // The gateway is given the three return URLs checked above, plus the device
                // language code, for example "fr".
                Uri wpUri = Uri.parse(url).buildUpon()
                        .appendQueryParameter("successURL", successUrl)
                        .appendQueryParameter("failureURL", refusedUrl)
                        .appendQueryParameter("errorURL", errorUrl)
                        .appendQueryParameter("language", Locale.getDefault().getLanguage())
                        .build();
                // ACTION_VIEW hands the page to an external app, so this activity stays open
                // behind it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(wpUri.toString()));
                startActivity(intent);
            }

            @Override public void error(com.selvivan.glide.models.booking.Error error) {
                showHideProgress(false);
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                Toast.makeText(CreditCardFormActivity.this, R.string.payment_method_failure, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    private void showHideProgress(boolean show) {
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void trackUpdatePaymentEvent(boolean success, String eventLabel) {
        Bundle bundle = new Bundle();
        bundle.putString("eventCategory", "Profile");
        bundle.putString("eventAction", "UpdatePaymentMethod");
        // The label carries the boolean as "true" or "false"; the named outcome goes in its own
        // key.
        bundle.putString("eventLabel", String.valueOf(success));
        bundle.putString("worldPayResult", eventLabel);
        TrackingUtils.trackEvent(bundle);
    }

    @Override public Bundle getTrackingBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("pageTopCategory", "Profile");
        bundle.putString("pageCategory", "Payment");
        bundle.putString("screenName", "CreditCardForm");
        // Defaults to false when the caller does not pass "hasCard".
        bundle.putString("hasCreditCard", String.valueOf(getIntent().getBooleanExtra("hasCard", false)));
        return bundle;
    }
}
