package com.selvivan.glide.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.selvivan.glide.R;
import com.selvivan.glide.models.SessionData;
import com.selvivan.glide.utils.AlertDialogHelper;
import com.selvivan.glide.utils.Constants;
import com.selvivan.glide.utils.ThemeUtils;
import com.selvivan.glide.utils.analytics.TrackingUtils;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Base of the app's AppCompat screens: ViewPump fonts, the app theme, the custom action bar
 * (layout_action_bar: back, menu, logo, title and right buttons), a screen view tracked on every
 * resume, a progress view and the payment card notice.
 */
@SuppressLint("Registered")
public class BaseAppCompatActivity extends AppCompatActivity {

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Before the subclasses set their content view.
        ThemeUtils.chooseActivityTheme(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle bundle = getTrackingBundle();
        if (bundle != null) {
            TrackingUtils.trackScreenView(bundle);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The screen-view Bundle tracked on each resume; null skips tracking.
     */
    public Bundle getTrackingBundle() {
        return null;
    }

    /**
     * Puts layout_action_bar in the support action bar (the subclass has called
     * setSupportActionBar with its toolbar), edge to edge, with no title.
     */
    public void setUpActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        View view = LayoutInflater.from(this).inflate(R.layout.layout_action_bar, null);
        actionBar.setCustomView(view, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT, Gravity.FILL));
        if (view.getParent() instanceof Toolbar) {
            ((Toolbar) view.getParent()).setContentInsetsAbsolute(0, 0);
        }
    }

    /**
     * Shows the action bar's right button with the icon and action, or hides it.
     */
    public void setRightButton(boolean visible, @DrawableRes int icon, View.OnClickListener onClick) {
        ImageView button = findViewById(R.id.btn_right);
        if (button == null) {
            return;
        }
        if (visible) {
            button.setImageResource(icon);
            button.setOnClickListener(onClick);
            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.GONE);
        }
    }

    public void showProgressBar() {
        View progressView = findViewById(R.id.progress_view);
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgressBar() {
        View progressView = findViewById(R.id.progress_view);
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
    }

    /**
     * Tells the member that registering a card authorises a small amount, then opens the card
     * form; the result comes back to onActivityResult under PaymentActivity.PAYMENT_REQUEST.
     */
    public void showPaymentCardAuthorization() {
        String message = getString(R.string.payment_card_authorization_message,
                Constants.CREDIT_CARD_AUTHORIZATION_AMOUNT, SessionData.getInstance().getCurrencySymbol());
        AlertDialogHelper.showTwoChoicesAlertAlert(this, getString(R.string.payment_card_authorization_title), message,
                getString(R.string.payment_card_authorization_continue), (dialog, which) -> {
                    Intent intent = new Intent(this, CreditCardFormActivity.class);
                    intent.putExtra(PaymentActivity.KEY_HAS_CARD, getIntent().getBooleanExtra(PaymentActivity.KEY_HAS_CARD, false));
                    startActivityForResult(intent, PaymentActivity.PAYMENT_REQUEST);
                }, getString(R.string.cancel), null);
    }
}
