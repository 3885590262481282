/*
 * Shows the signed-in member's account menu. onCreate signs out when no member is in session and
 * shows the action bar. onCreateView wires the five menu buttons to onClick and caches the status
 * views. onResume refreshes those views from SessionData each time the screen comes back: it sets
 * the status label and colour and the validation icons for personal information and driving
 * licence. When the company contract calls for it, onResume also fetches the payment method
 * asynchronously, and that result sets hasPaymentMethod, which onClick passes on to the payment
 * screen.
 */
package com.selvivan.glide.fragments.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import shared.helper.bundle.util.BitMath;

import com.selvivan.glide.R;
import com.selvivan.glide.activities.DrivingLicenseActivity;
import com.selvivan.glide.activities.NotificationsSettingsActivity;
import com.selvivan.glide.activities.PaymentActivity;
import com.selvivan.glide.activities.ProfileActivity;
import com.selvivan.glide.fragments.BaseFragment;
import com.selvivan.glide.models.SessionData;
import com.selvivan.glide.models.account.Company;
import com.selvivan.glide.models.account.Member;
import com.selvivan.glide.models.account.Payment;
import com.selvivan.glide.network.ApiService;
import com.selvivan.glide.utils.PreferenceHelper;
import com.selvivan.glide.utils.analytics.TrackingUtils;

import java.net.HttpURLConnection;

public class MyAccountFragment extends BaseFragment implements View.OnClickListener {

    public static final String MY_ACCOUNT_FRAGMENT_TAG = "myAccountFragment";
    public TextView tvUsername, tvValidationStatus;
    public ImageView ivPersonalInfoValid, ivDrivingLicenseValid, ivPaymentValid;
    public View btnDrivingLicense, btnPaymentMethod;
    /**
     * Starts false and becomes true only when a getPayment success returns a non-null payment. It
     * is sent as the hasCard extra, so tapping payment before any fetch has finished opens the
     * screen with false.
     */
    public boolean hasPaymentMethod = false;

    @SuppressWarnings("ConstantConditions")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_account, container, false);
        view.findViewById(R.id.my_account_btn_personal_info).setOnClickListener(this);

        btnDrivingLicense = view.findViewById(R.id.my_account_btn_driving_license);
        btnDrivingLicense.setOnClickListener(this);

        btnPaymentMethod = view.findViewById(R.id.my_account_btn_payment);
        btnPaymentMethod.setOnClickListener(this);

        view.findViewById(R.id.my_account_btn_notifs_alerts).setOnClickListener(this);
        view.findViewById(R.id.my_account_btn_signout).setOnClickListener(this);

        tvUsername = view.findViewById(R.id.my_account_tv_username);
        tvValidationStatus = view.findViewById(R.id.my_account_tv_validation_status);
        ivPersonalInfoValid = view.findViewById(R.id.my_account_iv_valid_personal_info);
        ivDrivingLicenseValid = view.findViewById(R.id.my_account_iv_valid_dl);
        ivPaymentValid = view.findViewById(R.id.my_account_iv_valid_payment);

        Member member = SessionData.getInstance().getMember();
        // Hides the licence button early when the company does not require a licence or the
        // member's licence is already approved. onResume applies the same rule again, and there it
        // also shows the button when a licence is required but not yet approved.
        if (member != null && member.getCompany() != null) {
            if (!member.getCompany().isDrivingLicenceRequired() ||
                    (member.getDrivingLicence() != null && member.getDrivingLicence().isApproved()))
                btnDrivingLicense.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.my_account_btn_personal_info:
                startActivity(new Intent(getContext(), ProfileActivity.class));
                break;
            case R.id.my_account_btn_driving_license:
                startActivity(new Intent(getContext(), DrivingLicenseActivity.class));
                break;
            case R.id.my_account_btn_payment:
                // The payment screen receives the latest known result of the payment fetch under
                // the hasCard key.
                Intent intent = new Intent(getContext(), PaymentActivity.class);
                intent.putExtra("hasCard", hasPaymentMethod);
                startActivity(intent);
                break;
            case R.id.my_account_btn_notifs_alerts:
                startActivity(new Intent(getContext(), NotificationsSettingsActivity.class));
                break;
            case R.id.my_account_btn_signout:
                logOut();
                break;
            default:
                break;
        }
    }

    private void logOut() {
        PreferenceHelper.getInstance().logoutUser(getContext());
    }

    @Override
    public Bundle getTrackingBundle() {
        Bundle bundle = BitMath.bundleOf(
                "pageTopCategory", "Profile",
                "pageCategory", "ProfileMenu"
        );
        bundle.putString("screenName", "ProfileMenu");
        // The validation status is added only when a member is in session, so the bundle can lack
        // that key.
        if(SessionData.getInstance().getMember() != null) {
            bundle.putString("profileValidationStatus", SessionData.getInstance().getMember().getStatus());
        }
        return bundle;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a member in session the user is logged out immediately. The rest of onCreate
        // still runs, and onResume skips its refresh because it checks for a member too.
        if (SessionData.getInstance().getMember() == null) {
            PreferenceHelper.getInstance().logoutUser(getContext());
        }

        // The action bar is shown only when the host is an AppCompatActivity that has a support
        // action bar.
        if (getActivity() != null && getActivity() instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        SessionData.getInstance().retrieveCompanyCustomFieldsForConnectedMember(getActivity(), null);

        Member member = SessionData.getInstance().getMember();
        if (member != null && member.getCompany() != null) {
            //username
            tvUsername.setText(member.getFullName());

            String status;
            int statusColor;
            // The order of the checks matters. Suspended wins over approved. A member who is
            // neither approved nor not approved falls through to pending, with the yellow warning
            // colour.
            if (member.isSuspended()) {
                status = getString(R.string.user_status_suspended);
                statusColor = getResources().getColor(R.color.red_error);
            } else if (member.isApproved()) {
                status = getString(R.string.user_status_active);
                statusColor = getResources().getColor(R.color.green_success);
            } else if (member.isNotApproved()) {
                status = getString(R.string.user_status_not_approved);
                statusColor = getResources().getColor(R.color.red_error);
            } else {
                status = getString(R.string.user_status_pending);
                statusColor = getResources().getColor(R.color.yellow_warning);
            }

            //Validation status
            tvValidationStatus.setText(status);
            tvValidationStatus.setTextColor(statusColor);

            //validation icon personal info
            if (member.isPersonalInformationApproved() &&
                    (!member.getCompany().isIdentityDocumentRequired() /* Check if icard is present if needed */
                            || (member.getIdentityDocument() != null && member.getIdentityDocument().isApproved()))) {
                ivPersonalInfoValid.setImageResource(R.drawable.ic_check_circle_green_24dp);
            } else {
                if (member.isPersonalInformationNotApproved() ||
                        (member.getCompany().isIdentityDocumentRequired() && (member.getIdentityDocument() == null || member.getIdentityDocument().isNotApproved())) /* Check if icard is present if needed */
                ) {
                    ivPersonalInfoValid.setImageResource(R.drawable.ic_error_red_24dp);
                } else {
                    ivPersonalInfoValid.setImageResource(R.drawable.ic_watch_later_yellow_24dp);
                }
            }

            //validation icon driving license
            if (member.getCompany().isDrivingLicenceRequired()) {
                btnDrivingLicense.setVisibility(View.VISIBLE);

                if (member.getDrivingLicence() == null || member.getDrivingLicence().isNotApproved()) {
                    ivDrivingLicenseValid.setImageResource(R.drawable.ic_error_red_24dp);
                } else if (member.getDrivingLicence().isApproved()) {
                    btnDrivingLicense.setVisibility(View.GONE);
                } else {
                    ivDrivingLicenseValid.setImageResource(R.drawable.ic_watch_later_yellow_24dp);
                }
            } else {
                btnDrivingLicense.setVisibility(View.GONE);
            }

            //validation icon payment
            Company company = SessionData.getInstance().getCompany();
            boolean paymentNeeded = company != null && company.getContract() != null
                    && (company.getContract().isPrivateCarSharing() || company.getContract().isPrivateFreeFloating());

            if (paymentNeeded) {
                btnPaymentMethod.setVisibility(View.VISIBLE);

                // The result arrives in a callback, so the icon and hasPaymentMethod change only
                // after onResume has returned. Each resume starts a new fetch.
                ApiService.getInstance(getContext()).getPayment(new ApiService.ApiResult<Payment>() {
                    @Override
                    public void success(Payment object) {
                        // A successful response with a null payment means no method on file. It is
                        // shown red and tracked as false.
                        if (object != null) {
                            ivPaymentValid.setImageResource(R.drawable.ic_check_circle_green_24dp);
                            hasPaymentMethod = true;
                        } else {
                            ivPaymentValid.setImageResource(R.drawable.ic_error_red_24dp);
                            hasPaymentMethod = false;
                        }

                        trackFetchPaymentEvent(object != null);
                    }

                    @Override
                    public void error(com.selvivan.glide.models.booking.Error error) {
                        // Only a 204 No Content status is treated as having no payment method. Any
                        // other error leaves the icon and the flag as they were, but it is still
                        // tracked as false.
                        if (error.getStatus() == HttpURLConnection.HTTP_NO_CONTENT) {
                            ivPaymentValid.setImageResource(R.drawable.ic_error_red_24dp);
                            hasPaymentMethod = false;
                        }
                        trackFetchPaymentEvent(false);
                    }
                });
            } else {
                btnPaymentMethod.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The outcome is sent as the string "true" or "false" under eventLabel.
     */
    private void trackFetchPaymentEvent(boolean success) {
        Bundle bundle = BitMath.bundleOf(
                "eventCategory", "Profile",
                "eventAction", "FetchPaymentMethod"
        );
        bundle.putString("eventLabel", String.valueOf(success));
        TrackingUtils.trackEvent(bundle);
    }


}
