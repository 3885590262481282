/*
 * Runs a multi-step damage-report flow for one booking inside a single container, driven by
 * callbacks from its fragments through OnDamageReportsFragmentsInteractionListener. The
 * cleanliness step is the root. Each later step (vehicle photos, damage history, local report
 * list, create/edit form, report details) is added on top and pushed to the back stack under a
 * name equal to its fragment tag. A back-stack listener reads the top entry's name to retitle the
 * toolbar, refresh the list steps and toggle the back button. The shared Feedback object collects
 * cleanliness answers and reports across steps until it is stored when the flow ends, and also
 * uploaded for START_BOOKING.
 */
package com.selvivan.glide.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.selvivan.glide.R;
import com.selvivan.glide.fragments.report.CreateEditDamageReportFragment;
import com.selvivan.glide.fragments.report.DamageReportDetailsFragment;
import com.selvivan.glide.fragments.report.DamageReportsHistoryFragment;
import com.selvivan.glide.fragments.report.FeedbackCleanlinessFragment;
import com.selvivan.glide.fragments.report.LocalDamageReportsFragment;
import com.selvivan.glide.fragments.report.VehicleSidesPhotosFragment;
import com.selvivan.glide.models.booking.Feedback;
import com.selvivan.glide.models.booking.FeedbackReport;
import com.selvivan.glide.models.booking.VehiclePart;
import com.selvivan.glide.utils.FeedbackManager;
import com.selvivan.glide.utils.PreferenceHelper;

import java.util.Objects;

public class DamageReportsActivity extends BaseAppCompatActivity implements OnDamageReportsFragmentsInteractionListener {
    public static final String ARG_BOOKING_ID = "bookingId";
    public static final String ARG_VEHICLE_PHOTOS = "requiresVehiclePhotos";
    public static final String ARG_VEHICLE_COMMERCIAL = "isVehicleCommercial";
    public static final String ARG_VEHICLE_ID = "vehicleId";
    public static final String ARG_FEEDBACK_TYPE = "feedbackType";

    /**
     * Kept so a camera-permission result can resume taking a picture in the form that asked for
     * it. It is reassigned each time a create or edit form is opened.
     */
    public CreateEditDamageReportFragment createEditDamageReportFragment;
    public TextView tvTitle;
    public View btnBack;

    public String bookingId;
    public String vehicleId;
    public String feedbackType;
    public boolean requiresVehiclePhotos;
    public boolean isVehicleCommercial;
    /**
     * Null until the first continue from the cleanliness step. The report, delete and
     * nothing-to-declare callbacks use it without a null check, so they rely on that step having
     * run.
     */
    public Feedback feedback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_damage_reports);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setUpActionBar();
        tvTitle = (TextView) findViewById(R.id.toolbar_tv_title);
        tvTitle.setVisibility(View.VISIBLE);
        findViewById(R.id.toolbar_iv_logo).setVisibility(View.GONE);
        btnBack = findViewById(R.id.btn_back);
        btnBack.setVisibility(View.GONE);
        btnBack.setOnClickListener(v -> onBackPressed());
        bookingId = getIntent().getStringExtra(ARG_BOOKING_ID);
        requiresVehiclePhotos = getIntent().getBooleanExtra(ARG_VEHICLE_PHOTOS, false);
        isVehicleCommercial = getIntent().getBooleanExtra(ARG_VEHICLE_COMMERCIAL, false);
        vehicleId = getIntent().getStringExtra(ARG_VEHICLE_ID);
        feedbackType = getIntent().getStringExtra(ARG_FEEDBACK_TYPE);
        // All three extras are required. If any is missing, the screen closes before any fragment
        // or back-stack listener is set up.
        if (TextUtils.isEmpty(bookingId) || TextUtils.isEmpty(vehicleId) || TextUtils.isEmpty(feedbackType)) {
            finish();
            return;
        }
        if (savedInstanceState == null) {
            showFeedbackCleanlinessFragment();
        } else {
            // The feedback of the later steps is not kept, so a recreated screen goes back to its
            // restored root screen.
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        setTitle(getString(R.string.title_activity_damage_reports));
        // Runs after every back-stack push or pop. It finds the top fragment by the entry name,
        // which works because each pushed step uses the same string as its back-stack name and
        // fragment tag.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            int stackHeight = getSupportFragmentManager().getBackStackEntryCount();
            boolean hasBack = false;
            if (stackHeight > 0) {
                final String tag = getSupportFragmentManager().getBackStackEntryAt(stackHeight - 1).getName();
                final Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
                int currentFragmentIndex = -1;
                // Maps the tag to a step index. An unknown name leaves -1 and falls to the default
                // branch, which only shows the back button.
                switch (tag) {
                    case "FeedbackCleanlinessFragment":
                        currentFragmentIndex = 0;
                        break;
                    case "VehicleSidesPhotosFragment":
                        currentFragmentIndex = 1;
                        break;
                    case "DamageReportsHistoryFragment":
                        currentFragmentIndex = 2;
                        break;
                    case "LocalDamageReportsFragment":
                        currentFragmentIndex = 3;
                        break;
                    case "CreateEditDamageReportFragment":
                        currentFragmentIndex = 4;
                        break;
                    case "DamageReportDetailsFragment":
                        currentFragmentIndex = 5;
                        break;
                }
                switch (currentFragmentIndex) {
                    case 0:
                        setTitle(((FeedbackCleanlinessFragment) fragment).getTitle());
                        break;
                    case 1:
                        setTitle(((VehicleSidesPhotosFragment) fragment).getTitle());
                        hasBack = true;
                        break;
                    case 2:
                        final DamageReportsHistoryFragment historyFragment = (DamageReportsHistoryFragment) fragment;
                        setTitle(historyFragment.getTitle());
                        // Called each time this step reaches the top, whether pushed or uncovered
                        // by a pop, so its list reflects reports added or deleted in steps that
                        // were above it.
                        historyFragment.updateView();
                        hasBack = true;
                        break;
                    case 3:
                        final LocalDamageReportsFragment reportsFragment = (LocalDamageReportsFragment) fragment;
                        setTitle(reportsFragment.getTitle());
                        reportsFragment.updateView();
                        hasBack = true;
                        break;
                    case 4:
                        setTitle(((CreateEditDamageReportFragment) fragment).getTitle());
                        hasBack = true;
                        break;
                    case 5:
                        setTitle(((DamageReportDetailsFragment) fragment).getTitle());
                        hasBack = true;
                        break;
                    default:
                        hasBack = true;
                        break;
                }
            } else {
                // The root cleanliness step is shown with replace and is not pushed, so an empty
                // stack means that step is visible: the default title shows and the back button is
                // hidden.
                setTitle(getString(R.string.title_activity_damage_reports));
            }
            btnBack.setVisibility(hasBack ? View.VISIBLE : View.GONE);
        });
    }

    /**
     * Both setTitle overloads mirror the title into the custom toolbar text view, so tvTitle must
     * be assigned before the first call, as onCreate does.
     */
    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);
        tvTitle.setText(titleId);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        tvTitle.setText(title);
    }

    /**
     * Back only pops pushed steps. With an empty stack, or with an entry named
     * FeedbackCleanlinessFragment on top, it does nothing, so within this class the flow ends only
     * through saveFeedback or the early finish in onCreate.
     */
    @Override
    public void onBackPressed() {
        final int stackHeight = getSupportFragmentManager().getBackStackEntryCount();
        if (stackHeight > 0) {
            final String tag = getSupportFragmentManager().getBackStackEntryAt(stackHeight - 1).getName();
            if (Objects.equals(tag, "FeedbackCleanlinessFragment")) {
                return;
            }
            super.onBackPressed();
        }
    }

    /**
     * Uses replace without addToBackStack, making this step the root that back cannot remove.
     */
    private void showFeedbackCleanlinessFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FeedbackCleanlinessFragment fragment = new FeedbackCleanlinessFragment();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.container, fragment, "FeedbackCleanlinessFragment");
        transaction.commitAllowingStateLoss();
    }

    /**
     * Like the other pushed steps, this adds over the previous fragment rather than replacing it,
     * so the earlier fragment stays in the container beneath and reappears on pop.
     */
    private void openVehiclePhotos() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        VehicleSidesPhotosFragment fragment = VehicleSidesPhotosFragment.newInstance(isVehicleCommercial);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.container, fragment, "VehicleSidesPhotosFragment");
        transaction.addToBackStack("VehicleSidesPhotosFragment");
        transaction.commitAllowingStateLoss();
    }

    /**
     * Persists the feedback under the booking id first. For START_BOOKING it also starts an upload
     * whose success and failure are both ignored, and the activity reports RESULT_OK and finishes
     * without waiting for that upload.
     */
    private void saveFeedback() {
        PreferenceHelper.getInstance().setFeedbackForBooking(bookingId, feedback);
        if (Objects.equals(feedbackType, "START_BOOKING")) {
            FeedbackManager.sendFeedbacksForBooking(this, bookingId, new FeedbackManager.FeedbackUploadCompletionListener() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onFailure(com.selvivan.glide.models.booking.Error error) {
                }
            });
        }
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Stamps the new cleanliness feedback with the booking, vehicle and type from the intent.
     */
    @Override
    public void onFeedbackCleanlinessContinueAction(Feedback feedback) {
        feedback.setBookingId(bookingId);
        feedback.setVehicleId(vehicleId);
        feedback.setType(feedbackType);
        // When the user returns to this step and continues again, the fresh Feedback would lose
        // the reports and damage photos already gathered, so they are copied over from the
        // previous object before it is replaced.
        if (this.feedback != null) {
            feedback.setReports(this.feedback.getReports());
            feedback.setDamageReportPhotos(this.feedback.getDamageReportPhotos());
        }
        this.feedback = feedback;
        // The intent flag decides whether the vehicle-sides photo step comes before the damage
        // history.
        if (requiresVehiclePhotos) {
            openVehiclePhotos();
        } else {
            onOpenDamageHistoryAction();
        }
    }

    @Override
    public void onLocalDamageReportsAction() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        LocalDamageReportsFragment fragment = new LocalDamageReportsFragment();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.container, fragment, "LocalDamageReportsFragment");
        transaction.addToBackStack("LocalDamageReportsFragment");
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onOpenDamageHistoryAction() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        DamageReportsHistoryFragment fragment = DamageReportsHistoryFragment.newInstance(bookingId, isVehicleCommercial);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.container, fragment, "DamageReportsHistoryFragment");
        transaction.addToBackStack("DamageReportsHistoryFragment");
        transaction.commitAllowingStateLoss();
    }

    /**
     * Pops the form on top and then pushes the local report list, so after a save the list takes
     * the form's place rather than being stacked over it.
     */
    @Override
    public void onSaveDamageReportsAction() {
        onBackPressed();
        onLocalDamageReportsAction();
    }

    /**
     * Clears any reports gathered so far, so only the cleanliness answers are saved, then ends the
     * flow.
     */
    @Override
    public void onNothingToDeclareAction() {
        feedback.setReports(null);
        saveFeedback();
    }

    @Override
    public void onDamageReportDetailsAction(FeedbackReport report) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        DamageReportDetailsFragment fragment = DamageReportDetailsFragment.newInstance(report);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.container, fragment, "DamageReportDetailsFragment");
        transaction.addToBackStack("DamageReportDetailsFragment");
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onEditDamageReportAction(FeedbackReport report) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Passes the existing report and no vehicle part, the reverse of the arguments used in
        // onCreateDamageReportAction.
        createEditDamageReportFragment = CreateEditDamageReportFragment.newInstance(report, isVehicleCommercial, null);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.container, createEditDamageReportFragment, "CreateEditDamageReportFragment");
        transaction.addToBackStack("CreateEditDamageReportFragment");
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onDeleteDamageReportAction(long reportId) {
        // Removal is by report id on the shared Feedback. The list steps pick up the change
        // through updateView when they return to the top.
        feedback.deleteDamageRport(reportId);
    }

    @Override
    public void onCreateDamageReportAction(VehiclePart part) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        createEditDamageReportFragment = CreateEditDamageReportFragment.newInstance(null, isVehicleCommercial, part);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.container, createEditDamageReportFragment, "CreateEditDamageReportFragment");
        transaction.addToBackStack("CreateEditDamageReportFragment");
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onDamageReportCreated(FeedbackReport feedbackReport) {
        // The same addOrUpdateReport call handles both new and edited reports sent back by the
        // form.
        feedback.addOrUpdateReport(feedbackReport);
    }

    /**
     * Handles only requests made with DamageScooterActivity.CAMERA_PERMISSIONS_CODE; other request
     * codes are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case DamageScooterActivity.CAMERA_PERMISSIONS_CODE:
                // An empty result array, as when the request is interrupted, counts as denied.
                // Otherwise every requested permission must be granted.
                boolean permissionGranted = grantResults.length > 0;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        permissionGranted = false;
                        break;
                    }
                }
                // The picture is retaken only if the last opened form is still attached, so a
                // grant arriving after that form was popped is dropped.
                if (permissionGranted && createEditDamageReportFragment != null && createEditDamageReportFragment.isAdded()) {
                    createEditDamageReportFragment.takePicture();
                }
                break;
        }
    }

    /**
     * Returns null until the cleanliness step has continued once.
     */
    @Override
    public Feedback getFeedback() {
        return feedback;
    }

    @Override
    public String getFeedbackType() {
        return feedbackType;
    }

    @Override
    public void onSendFeedback() {
        saveFeedback();
    }
}
