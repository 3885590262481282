/*
 * Hosts the profile screen. It installs a ProfileFragment in the container and then fetches the
 * member from the API. On success the member is stored in the SessionData singleton and the
 * fragment's initView is called so it can render that member; on error only the progress bar is
 * hidden. The activity also forwards the result of permission request 5088 to the fragment's
 * takePicture when every permission was granted. The tracking bundle adds the member's status once
 * SessionData holds a member.
 */
package com.selvivan.glide.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import support.outline.common.helpers.BitMath;

import com.selvivan.glide.R;
import com.selvivan.glide.fragments.account.ProfileFragment;
import com.selvivan.glide.models.SessionData;
import com.selvivan.glide.models.account.Member;
import com.selvivan.glide.models.booking.Error;
import com.selvivan.glide.network.ApiService;

/**
 * Profile management activity
 */

public class ProfileActivity extends BaseAppCompatActivity {

    public ProfileFragment profileFragment;
    public View progressView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setUpActionBar();

        View backButton  = findViewById(R.id.btn_back);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(v -> onBackPressed());

        // Progress bar
        progressView = findViewById(R.id.progress_view);

        profileFragment = new ProfileFragment();

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // replace swaps out any fragment already in the container. commitAllowingStateLoss does
        // not throw if state was already saved, but in that case the commit can be lost when the
        // activity is restored.
        transaction.replace(R.id.container, profileFragment, "ProfileFragment");
        transaction.commitAllowingStateLoss();

        ApiService apiService = ApiService.getInstance(ProfileActivity.this);
        // The success callback uses profileFragment, so the fragment is created and committed
        // before the request starts.
        apiService.getMember(new ApiService.ApiResult<Member>() {
            @Override
            public void error(Error error) {
                hideProgressBar();
            }

            @Override
            public void success(Member result) {
                SessionData.getInstance().setMember(result);
                profileFragment.initView();
                hideProgressBar();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Other request codes are ignored.
        if (requestCode == 5088) {
            // An empty grantResults means the request was interrupted, so nothing is granted.
            boolean hasAllPermissions = grantResults.length > 0;
            for (int result : grantResults) {
                // A single denial is enough: grant results [GRANTED, DENIED] end with
                // hasAllPermissions false.
                if (result != PackageManager.PERMISSION_GRANTED) {
                    hasAllPermissions = false;
                    break;
                }
            }

            // If all requested permissions are granted, take a picture
            if (hasAllPermissions && profileFragment != null && profileFragment.isAdded()) {
                // The isAdded check skips the call when the fragment is no longer attached after
                // the request.
                profileFragment.takePicture();
            }
        }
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
                "pageCategory", "ProfileDetails");
        bundle.putString("screenName", "ProfileDetails");
        // Before getMember succeeds, the session may hold no member, and the status key is then
        // left out.
        if (SessionData.getInstance().getMember() != null) {
            bundle.putString("profileValidationStatus", SessionData.getInstance().getMember().getStatus());
        }
        return bundle;
    }
}
