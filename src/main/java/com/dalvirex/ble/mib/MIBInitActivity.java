package com.dalvirex.ble.mib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.obvobex.sdk.MIBManager;
import com.selvivan.glide.R;
import com.selvivan.glide.activities.BaseAppCompatActivity;
import com.selvivan.glide.utils.PreferenceHelper;

/**
 * Prepares the phone's key for the MIB booking in progress (MIBGlobalListener.initializeMIB: the
 * SDK, the key user, the TA and its keys) while showing the progress. On success it marks MIB as
 * initialized for the booking and returns RESULT_OK; on failure it offers to try again.
 */
public class MIBInitActivity extends BaseAppCompatActivity {

    public ProgressBar progressBar;
    public TextView tvMessage;
    public TextView tvPercentage;
    public View btnRetry;

    public final BroadcastReceiver initReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isFinishing()) {
                // done: later broadcasts are for the key screen
                return;
            } else if (MIBConfig.libInitProgressAction.equals(action)) {
                showProgress(intent.getIntExtra(MIBConfig.initPercentageExtra, 0));
            } else if (MIBConfig.libInitSuccessAction.equals(action)) {
                onInitSuccess();
            } else if (MIBConfig.libInitFailureAction.equals(action)) {
                onInitFailure();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mib_init);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setUpActionBar();
        View backButton = findViewById(R.id.btn_back);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(v -> finish());

        progressBar = findViewById(R.id.pb_mib_init);
        tvMessage = findViewById(R.id.tv_mib_init_message);
        tvPercentage = findViewById(R.id.tv_mib_init_percentage);
        btnRetry = findViewById(R.id.btn_mib_init_retry);
        btnRetry.setOnClickListener(v -> startInit());
    }

    @Override
    public void onStart() {
        super.onStart();
        ContextCompat.registerReceiver(this, initReceiver, MIBConfig.createCallbackIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
        startInit();
    }

    @Override
    public void onStop() {
        unregisterReceiver(initReceiver);
        super.onStop();
    }

    private void startInit() {
        btnRetry.setVisibility(View.GONE);
        tvMessage.setText(R.string.mib_init_in_progress);
        showProgress(0);
        MIBGlobalListener.getInstance().initializeMIB(this);
    }

    private void showProgress(int percentage) {
        progressBar.setProgress(percentage);
        tvPercentage.setText(getString(R.string.mib_init_percentage, percentage));
    }

    private void onInitSuccess() {
        PreferenceHelper.getInstance().setMIBInitializedForBookingInProgress();
        // the key screen scans when it opens
        MIBManager.getInstance().stopBleScan();
        setResult(RESULT_OK);
        finish();
    }

    private void onInitFailure() {
        tvMessage.setText(R.string.mib_init_failure);
        btnRetry.setVisibility(View.VISIBLE);
    }
}
