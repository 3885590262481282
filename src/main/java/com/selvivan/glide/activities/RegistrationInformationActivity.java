/*
 * Shows a static registration information page whose text is filled with the app name, plus a
 * hotline button. The button opens a confirmation dialog; its positive choice opens the phone
 * dialer prefilled with the help number, and a device with no dialer app silently does nothing.
 */
package com.selvivan.glide.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.selvivan.glide.R;
import com.selvivan.glide.utils.ThemeUtils;

public class RegistrationInformationActivity extends BaseAppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_information);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setUpActionBar();

        View btnBack = findViewById(R.id.btn_back);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(v -> onBackPressed());

        TextView tvRegistrationInfo = findViewById(R.id.tv_registration_info);
        // The info string resource takes the app name as its format argument.
        String info = getString(R.string.registration_info_content, ThemeUtils.getAppName(this));
        tvRegistrationInfo.setText(info);

        findViewById(R.id.btn_call_hotline).setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(getString(R.string.help_call_title));
            builder.setNegativeButton(getString(R.string.help_call_negative_button), null);
            builder.setPositiveButton(getString(R.string.help_call_positive_button), (dialog, which) -> {
                try {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    // ACTION_DIAL only fills in the number for the user to confirm, so it needs no
                    // call permission.
                    intent.setData(Uri.parse("tel:" + getString(R.string.help_phone_number)));
                    startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                }
            });
            builder.show();
        });
    }
}
