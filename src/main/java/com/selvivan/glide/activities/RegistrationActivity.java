/*
 * Runs self-registration for one company. The company id comes from an intent extra or, failing
 * that, a deep link, and any stored session is cleared before the company and then its custom
 * fields are fetched in sequence. Only after both calls succeed is the profile form shown; any
 * failure shows a toast and restarts the app at the splash screen. Fragments report progress
 * through the registration-steps listener: success swaps in the confirmation fragment and locks
 * the back button, and finishing returns to the splash screen. The profile fragment is kept so a
 * permission result can be passed on to it.
 */
package com.selvivan.glide.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.selvivan.glide.R;
import com.selvivan.glide.fragments.account.ProfileFragment;
import com.selvivan.glide.fragments.account.RegistrationSuccessFragment;
import com.selvivan.glide.models.SessionData;
import com.selvivan.glide.models.account.Company;
import com.selvivan.glide.models.account.Member;
import com.selvivan.glide.models.booking.Error;
import com.selvivan.glide.models.custom_fields.CompanyCustomFields;
import com.selvivan.glide.network.ApiService;
import com.selvivan.glide.utils.AlertDialogHelper;
import com.selvivan.glide.utils.PreferenceHelper;

public class RegistrationActivity extends BaseAppCompatActivity implements OnRegistrationStepsListener, ProgressBarContainer {

    /**
     * Extra key callers use to pass the company id, as the splash screen does for a register deep
     * link.
     */
    public static final String PARAM_COMPANY_ID = "companyId";

    public String companyId;
    public Member member;

    public View progressView;
    /**
     * Once true, back presses are swallowed entirely, since onBackPressed neither shows the dialog
     * nor calls super.
     */
    public boolean registrationSuccessful;
    public View btnBack;
    /**
     * Stays null until both company calls succeed; onRequestPermissionsResult needs it to start
     * the camera.
     */
    public ProfileFragment profileFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // The extra takes precedence; the deep link's data string is only parsed when the extra is
        // empty.
        companyId = intent.getStringExtra(PARAM_COMPANY_ID);
        if (TextUtils.isEmpty(companyId)) {
            String deepLink = intent.getDataString();
            companyId = parseCompanyIdFromLink(deepLink);
        }
        // super.onCreate must still run before leaving, because Android throws if an activity
        // skips it.
        if (TextUtils.isEmpty(companyId)) {
            super.onCreate(savedInstanceState);
            leaveRegistrationWithError();
            return;
        }
        // Member, token and password are wiped before the form exists, so the new registration
        // starts with no earlier user's credentials.
        SessionData.getInstance().setMember(null);
        PreferenceHelper.getInstance().setToken(null);
        PreferenceHelper.getInstance().setPassword(null);
        PreferenceHelper.getInstance().setLastConnectedUserCompanyId(companyId);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setUpActionBar();

        btnBack = findViewById(R.id.btn_back);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(v -> onBackPressed());

        progressView = findViewById(R.id.register_progress_view);

        member = new Member();
        member.setCompanyId(companyId);

        // The progress view stays visible across both chained calls. Custom fields are only
        // requested once the company has loaded, and either failure leaves registration.
        showProgressBar();
        ApiService.getInstance(this).getCompany(companyId, new ApiService.ApiResult<Company>() {
            @Override
            public void success(Company data) {
                member.setCompany(data);

                ApiService.getInstance(RegistrationActivity.this).getCompanyCustomFields(companyId, new ApiService.ApiResult<CompanyCustomFields>() {
                    @Override
                    public void success(CompanyCustomFields data) {
                        // The member, with its company attached, and the custom fields go into
                        // SessionData before the profile fragment is created.
                        SessionData.getInstance().setMember(member);
                        SessionData.getInstance().setCompanyCustomFields(data);
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        profileFragment = new ProfileFragment();
                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.replace(R.id.container, profileFragment, "ProfileFragment");
                        // commitAllowingStateLoss lets the swap happen even if the response
                        // arrives after the activity saved its state, where a plain commit would
                        // throw.
                        fragmentTransaction.commitAllowingStateLoss();
                        hideProgressBar();
                    }

                    @Override
                    public void error(Error error) {
                        hideProgressBar();
                        leaveRegistrationWithError();
                    }
                });
            }

            @Override
            public void error(Error error) {
                hideProgressBar();
                leaveRegistrationWithError();
            }
        });
    }

    /**
     * makeRestartActivityTask clears the whole task and starts the splash screen as its new root,
     * so registration cannot be returned to with back.
     */
    private void gotoSplashScreen() {
        SessionData.getInstance().setMember(null);
        PreferenceHelper.getInstance().setLastConnectedUserCompanyId(companyId);
        startActivity(Intent.makeRestartActivityTask(new Intent(this, SplashActivity.class).getComponent()));
    }

    private void leaveRegistrationWithError() {
        Toast.makeText(this, R.string.unknown_api_error, Toast.LENGTH_SHORT).show();
        gotoSplashScreen();
    }

    @Nullable
    private String parseCompanyIdFromLink(@Nullable String link) {
        // Example: a link made of the register prefix followed by abc yields abc; the bare prefix
        // leaves an empty remainder and returns null.
        if (!TextUtils.isEmpty(link) && link.startsWith("example-b2b://app/register/")) {
            String signIn = link.replace("example-b2b://app/register/", "");
            if (!TextUtils.isEmpty(signIn)) {
                return signIn;
            }
        }
        return null;
    }

    @Override
    public void showProgressBar() {
        // Null when onCreate left early without setting the content view, so both progress methods
        // must tolerate it.
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideProgressBar() {
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Before success, a confirmation is shown: yes restarts at the splash screen, cancel does
        // nothing.
        if (!registrationSuccessful) {
            AlertDialogHelper.showTwoChoicesAlertAlert(this, null, getString(R.string.register_confirm_cancel), getString(R.string.yes), (dialogInterface, which) -> gotoSplashScreen(),
                    getString(R.string.cancel), null);
        }
    }

    @Override
    public void onRegistrationSuccessful() {
        // The back button is hidden as well, so neither the toolbar button nor the system back
        // leaves the confirmation screen.
        registrationSuccessful = true;
        btnBack.setVisibility(View.GONE);
        FragmentManager fragmentManager = getSupportFragmentManager();
        RegistrationSuccessFragment registrationSuccessFragment = new RegistrationSuccessFragment();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.container, registrationSuccessFragment, "RegistrationSuccessFragment");
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onRegistrationFinished() {
        gotoSplashScreen();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        // Only this one request code is handled; any other result is ignored.
        switch (requestCode) {
            case 5088:
                // Starts true only if there are results, so an empty array (an interrupted
                // request) counts as denied, and any single denial denies all.
                boolean permissionGranted = grantResults.length > 0;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        permissionGranted = false;
                        break;
                    }
                }
                if (permissionGranted) {
                    // The isAdded check skips the camera if the fragment was never shown or has
                    // been removed.
                    if (profileFragment != null && profileFragment.isAdded()) {
                        profileFragment.takePicture();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public Bundle getTrackingBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("pageTopCategory", "Registration");
        bundle.putString("pageCategory", "RegistrationForm");
        bundle.putString("screenName", "RegistrationForm");
        return bundle;
    }
}
