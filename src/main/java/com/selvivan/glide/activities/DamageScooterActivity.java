/*
 * Collects standalone damage reports on one screen into a new Feedback built from the intent
 * extras, each report needing a photo and a comment. "Another damage" stores the current report
 * and clears the form. "Continue" stores it if the form is filled in, then saves the feedback and
 * closes. Taking a photo first gathers camera and storage permissions, then opens the camera
 * through EasyImage. The picked file is resized, its path is kept in imagePath, and a round
 * thumbnail is shown on the add/show button, which from then on opens the image viewer where the
 * photo can be deleted.
 */
package com.selvivan.glide.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.selvivan.glide.R;
import com.selvivan.glide.adapter.DialogAdapter;
import com.selvivan.glide.models.booking.Feedback;
import com.selvivan.glide.models.booking.FeedbackReport;
import com.selvivan.glide.utils.FeedbackManager;
import com.selvivan.glide.utils.ImageUtils;
import com.selvivan.glide.utils.PreferenceHelper;
import com.selvivan.glide.utils.TextWatcherAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

public class DamageScooterActivity extends BaseAppCompatActivity {
    public static final String TAG = "DamageScooterActivity";

    /**
     * DamageReportsActivity also handles this code, resuming picture taking in its form when the
     * result is a grant.
     */
    public static final int CAMERA_PERMISSIONS_CODE = 509;
    public static final int VIEW_IMAGE_REQUEST_CODE = 462;
    public static final String ARG_BOOKING_ID = "bookingId";
    public static final String ARG_VEHICLE_ID = "vehicleId";
    public static final String ARG_FEEDBACK_TYPE = "feedbackType";

    /**
     * Path of the resized photo for the report being filled in. Null or empty means no photo, and
     * then the add/show button takes a picture instead of opening the viewer.
     */
    public String imagePath;

    public Feedback feedback;
    public EditText etComments;
    public TextView btnAddShowImage;
    public TextView tvCommentError;
    public View viewCommentContainer;

    @Override
    public Bundle getTrackingBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("pageTopCategory", "DamageReport");
        // Reads feedback, which exists only after onCreate has built it. Any type other than
        // START_BOOKING, including null, is tracked under the end-of-booking category.
        bundle.putString("pageCategory", "START_BOOKING".equals(feedback.getType()) ? "StartDamageReport" : "EndDamageReport");
        bundle.putString("screenName", "CreateDamage");
        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_damage_scooter);
        // Built fresh each time the activity is created, so reports added in an earlier instance
        // are not carried over.
        feedback = new Feedback();
        feedback.setType(getIntent().getStringExtra(ARG_FEEDBACK_TYPE));
        feedback.setBookingId(getIntent().getStringExtra(ARG_BOOKING_ID));
        feedback.setVehicleId(getIntent().getStringExtra(ARG_VEHICLE_ID));
        etComments = (EditText) findViewById(R.id.damage_scooter_et_comments);
        tvCommentError = (TextView) findViewById(R.id.damage_scooter_tv_comment_error);
        viewCommentContainer = findViewById(R.id.damage_scooter_comment_container);
        etComments.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
                // Clears the comment error as soon as the text changes, and drops the 1 dp padding
                // that validateForm adds around the container while the error is shown.
                if (tvCommentError.getVisibility() == View.VISIBLE) {
                    tvCommentError.setVisibility(View.GONE);
                    viewCommentContainer.setPadding(0, 0, 0, 0);
                }
            }
        });
        btnAddShowImage = (TextView) findViewById(R.id.damage_scooter_btn_add_show_image);
        // With a photo present, the button opens the viewer for a result, so a deletion there can
        // reset the form. Without a photo, it starts taking a picture.
        btnAddShowImage.setOnClickListener(v -> {
            if (!TextUtils.isEmpty(imagePath)) {
                Intent intent = new Intent(DamageScooterActivity.this, ImageViewerActivity.class);
                intent.putExtra("localFilePath", imagePath);
                startActivityForResult(intent, VIEW_IMAGE_REQUEST_CODE);
            } else {
                takePicture();
            }
        });
        findViewById(R.id.damage_scooter_btn_another_damage).setOnClickListener(v -> {
            if (validateForm()) {
                createDamageFromForm();
                // After the report is stored, the form is reset to its empty look, the same reset
                // used when a photo is deleted in the viewer.
                imagePath = null;
                etComments.setText(null);
                btnAddShowImage.setText(R.string.damage_reports_add_image);
                btnAddShowImage.setCompoundDrawablesRelativeWithIntrinsicBounds(null, getDrawable(R.drawable.ic_add_new_damage_photo), null, null);
                btnAddShowImage.setBackground(null);
            }
        });
        findViewById(R.id.damage_scooter_btn_continue).setOnClickListener(v -> {
            // A completely empty form ends the flow without adding a report. A half-filled one,
            // such as a photo without a comment, must pass validateForm before anything is stored
            // or sent.
            if (TextUtils.isEmpty(imagePath) && TextUtils.isEmpty(etComments.getText())) {
                sendFeedbackAndQuit();
            } else if (validateForm()) {
                createDamageFromForm();
                sendFeedbackAndQuit();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // back navigation is disabled on this screen
    }

    /**
     * Checks the photo before the comment, so with both missing only the photo dialog appears. The
     * emptiness test runs on the raw text, so a comment of only spaces passes here and is stored
     * as an empty string after the trim in createDamageFromForm.
     */
    private boolean validateForm() {
        if (TextUtils.isEmpty(imagePath)) {
            DialogAdapter.generateAndShowSimpleDialog(this, getString(R.string.damage_reports_photo_error));
            return false;
        }
        if (TextUtils.isEmpty(etComments.getText())) {
            tvCommentError.setVisibility(View.VISIBLE);
            int padding = getResources().getDimensionPixelSize(R.dimen.dimen_1_dp);
            viewCommentContainer.setPadding(padding, padding, padding, padding);
            return false;
        }
        tvCommentError.setVisibility(View.GONE);
        viewCommentContainer.setPadding(0, 0, 0, 0);
        return true;
    }

    private void createDamageFromForm() {
        FeedbackReport report = new FeedbackReport();
        // No vehicle part is chosen on this screen, so area and type are both fixed to OTHER.
        report.setArea("OTHER");
        report.setType("OTHER");

        report.setComment(etComments.getText().toString().trim());

        report.setLocalFilePath(imagePath);
        // A new FeedbackReport is built on every call and handed to the shared feedback through
        // addOrUpdateReport.
        feedback.addOrUpdateReport(report);
    }

    private void sendFeedbackAndQuit() {
        // Stores the feedback under its booking id before any upload, and uploads only for
        // START_BOOKING. Both upload callbacks are empty, and the activity returns RESULT_OK and
        // finishes without waiting.
        PreferenceHelper.getInstance().setFeedbackForBooking(feedback.getBookingId(), feedback);
        if (Objects.equals(feedback.getType(), "START_BOOKING")) {
            FeedbackManager.sendFeedbacksForBooking(this, feedback.getBookingId(), new FeedbackManager.FeedbackUploadCompletionListener() {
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

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case CAMERA_PERMISSIONS_CODE:
                // Empty results count as denied. When every requested permission is granted,
                // takePicture runs again, finds them held and opens the camera.
                boolean permissionGranted = grantResults.length > 0;
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        permissionGranted = false;
                        break;
                    }
                }
                if (permissionGranted) {
                    takePicture();
                }
                break;
        }
    }

    public void takePicture() {
        // On first use the permissions are only requested here. The camera then opens from
        // onRequestPermissionsResult once they are granted.
        if (askForCameraPermission()) {
            EasyImage.configuration(DamageScooterActivity.this)
                    .setAllowMultiplePickInGallery(false);
            EasyImage.openCamera(DamageScooterActivity.this, 0);
        }
    }

    /**
     * @return true if permission already granted
     */
    private boolean askForCameraPermission() {
        // Checks both the camera and the external-storage write permission, and requests any
        // missing ones together in a single request.
        List<String> permissionsNeeded = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.CAMERA);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!permissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[0]), CAMERA_PERMISSIONS_CODE);
        }
        return permissionsNeeded.isEmpty();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == VIEW_IMAGE_REQUEST_CODE) {
            // Only a successful viewer result that reports ImageDeleted resets the photo and the
            // button.
            if (resultCode == RESULT_OK && data.getBooleanExtra("ImageDeleted", false)) {
                imagePath = null;
                btnAddShowImage.setText(R.string.damage_reports_add_image);
                btnAddShowImage.setCompoundDrawablesRelativeWithIntrinsicBounds(null, getDrawable(R.drawable.ic_add_new_damage_photo), null, null);
                btnAddShowImage.setBackground(null);
            }
        } else {
            // Every other result is handed to EasyImage with the callbacks below.
            EasyImage.handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback() {
                @Override
                public void onImagePickerError(@NonNull Exception e, @NonNull EasyImage.ImageSource source, int type) {
                    e.printStackTrace();
                }

                @Override
                public void onCanceled(@NonNull EasyImage.ImageSource source, int type) {
                    if (source == EasyImage.ImageSource.CAMERA) {
                        // A cancelled camera capture can leave the file created for it behind, so
                        // that file is deleted here.
                        File photoFile = EasyImage.lastlyTakenButCanceledPhoto(DamageScooterActivity.this);
                        if (photoFile != null) photoFile.delete();
                    }
                }

                @Override
                public void onImagesPicked(@NonNull List<File> imageFiles, EasyImage.ImageSource source, int type) {
                    // Only the first file is used; takePicture turns off multiple picks in the
                    // gallery.
                    if (imageFiles.size() > 0) {
                        try {
                            File imgResizedFile = ImageUtils.resizeImageFileToStandardSize(DamageScooterActivity.this, imageFiles.get(0));
                            // The resized file, not the original, becomes the report photo. Its
                            // path is set before the thumbnail finishes loading.
                            imagePath = imgResizedFile.getAbsolutePath();

                            btnAddShowImage.setText(null);
                            btnAddShowImage.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
                            // The circle-cropped thumbnail becomes the button's background. If
                            // loading fails, the path is cleared and the button reset, so the
                            // report has no photo.
                            Glide.with(DamageScooterActivity.this).asDrawable().circleCrop().load(imgResizedFile).into(new SimpleTarget<Drawable>() {
                                @Override
                                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                    super.onLoadFailed(errorDrawable);
                                    imagePath = null;
                                    btnAddShowImage.setText(R.string.damage_reports_add_image);
                                    btnAddShowImage.setCompoundDrawablesRelativeWithIntrinsicBounds(null, getDrawable(R.drawable.ic_add_new_damage_photo), null, null);
                                    btnAddShowImage.setBackground(null);
                                }

                                @Override
                                public void onResourceReady(@NonNull Drawable resource, Transition<? super Drawable> transition) {
                                    btnAddShowImage.setBackground(resource);
                                }
                            });
                        } catch (IOException e) {
                            // If resizing fails, imagePath and the button keep their previous
                            // state.
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }
}
