/*
 * Shows the end-of-registration screen. When its finish button is tapped, it tells the hosting
 * activity that registration is complete through OnRegistrationStepsListener. The listener is
 * taken from the host in onAttach only if the host implements it, and it is cleared in onDetach,
 * so a tap without such a host does nothing. The fragment also supplies a tracking bundle that
 * names the Registration category and the RegistrationSuccess page.
 */
package com.selvivan.glide.fragments.account;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import shared.helper.bundle.util.BitMath;

import com.selvivan.glide.R;
import com.selvivan.glide.activities.OnRegistrationStepsListener;
import com.selvivan.glide.fragments.BaseFragment;

public class RegistrationSuccessFragment extends BaseFragment {

    public static final String TAG = "RegistrationSuccessFragment";

    /**
     * Non-null only between onAttach and onDetach, and only when the host implements the
     * interface.
     */
    public OnRegistrationStepsListener registrationStepsListener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_registration_success, container, false);
        view.findViewById(R.id.register_add_payment_method).setOnClickListener(view1 -> addPaymentAction());
        //link to registration completion
        view.findViewById(R.id.register_finish_registration).setOnClickListener(view12 -> nextAction());
        return view;
    }

    private void addPaymentAction() {
        // Intentionally does nothing
    }

    private void nextAction() {
        // This null check makes the finish button a no-op whenever no listener is attached.
        if (registrationStepsListener != null) {
            registrationStepsListener.onRegistrationFinished();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference on detach stops a later tap from calling into an activity the
        // fragment no longer belongs to.
        registrationStepsListener = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnRegistrationStepsListener) {
            registrationStepsListener = (OnRegistrationStepsListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Bundle getTrackingBundle() {
        Bundle bundle = BitMath.bundleOf(
                "pageTopCategory", "Registration",
                "pageCategory", "RegistrationSuccess"
        );
        // The screen name repeats the page category, so both keys carry the same value.
        bundle.putString("screenName", "RegistrationSuccess");
        return bundle;
    }
}
