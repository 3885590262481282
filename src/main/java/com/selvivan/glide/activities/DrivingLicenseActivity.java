/*
 * Lets a member view and edit their driving licence details (issue date, expiration date or a
 * no-expiration checkbox, licence number, place of issue, and front and back images) and send them
 * to the server. onCreate binds the views and fills them from a copy of the session member through
 * initView, then refreshes the member from the API and fills them again. Image slots call back
 * into this activity through the FileInputView listener: the activity remembers the slot in
 * lastEditedFileInputView, and onActivityResult routes the picked or deleted image back to it.
 * Saving runs validateInput first. fillMember then uploads pending images one per recursive pass
 * and copies the form into currentMember, and saveProfile sends that member with updateMember
 * before storing the server's answer in SessionData.
 */
package com.selvivan.glide.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bluelinelabs.logansquare.LoganSquare;
import com.selvivan.glide.R;
import com.selvivan.glide.models.SessionData;
import com.selvivan.glide.models.account.DocumentFile;
import com.selvivan.glide.models.account.DocumentFileType;
import com.selvivan.glide.models.account.DrivingLicence;
import com.selvivan.glide.models.account.Member;
import com.selvivan.glide.models.booking.Error;
import com.selvivan.glide.models.booking.File;
import com.selvivan.glide.models.custom_fields.MemberCustomFieldValue;
import com.selvivan.glide.network.ApiService;
import com.selvivan.glide.utils.ErrorHelper;
import com.selvivan.glide.utils.ImageUtils;
import com.selvivan.glide.utils.ThemeUtils;
import com.selvivan.glide.utils.ValidatorHelper;
import com.selvivan.glide.utils.analytics.TrackingUtils;
import com.selvivan.glide.views.FileInputView;
import com.selvivan.glide.views.FormInputDateView;
import com.selvivan.glide.views.SegmentedControl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.joda.time.LocalDate;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

/**
 * Acts as the listener for both FileInputView slots, so a single picker and viewer flow serves the
 * front and back images.
 */
public class DrivingLicenseActivity extends BaseAppCompatActivity implements FileInputView.FileInputViewInteractionsListener {

    public static final String TAG = "ProfileFragment";
    /**
     * Appended to the labels of required fields, so a label text "Number" becomes "Number *".
     */
    public static final String mandatorySuffix = " *";
    /**
     * Request code for the image viewer; onActivityResult hands every other request code to
     * EasyImage.
     */
    public static final int VIEW_IMAGE_REQUEST_CODE = 5439;
    /**
     * Request code passed to requestPermissions when the camera or storage permission is missing.
     */
    public static final int CAMERA_PERMISSIONS_CODE = 5088;

    public View progressView;
    public ScrollView scrollView;

    /**
     * Date picker view whose inner EditText joins the validation list built in initView.
     */
    public FormInputDateView etDLDateObtained; // Required
    public FormInputDateView etDLExpirationDate;
    public CheckBox cbNoDLExpirationDate;
    public EditText etDLNumber; // Required
    public EditText etDLCityOfDeliverance; // Required
    public FileInputView viewDrivingLicenseFileFront; // Required
    public FileInputView viewDrivingLicenseFileBack; // Required

    public TextView tvDrivingLicenseTitle;
    public TextView tvDLDateOfDeliverance;
    public TextView tvDLExpirationDate;
    public TextView tvDLCityOfDeliverance;
    public TextView tvDLNumber;

    public View btnSave;

    /**
     * Slot that started the last pick or view action. The picker and viewer run as separate
     * activities, so this field is the only link from their result back to the slot. A fresh
     * instance starts with null here, and a null value makes onActivityResult drop the result.
     */
    public FileInputView lastEditedFileInputView;

    /**
     * Working copy of the member built in initView; uploads and form values are written into it,
     * and SessionData is only replaced after the server accepts the update.
     */
    public Member currentMember;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById call below, or every lookup returns null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driving_license);

        setSupportActionBar(findViewById(R.id.toolbar));
        setUpActionBar();

        //Add back button
        View backButton = findViewById(R.id.btn_back);
        backButton.setVisibility(View.VISIBLE);
        // The back button simply delegates to the system back behaviour.
        backButton.setOnClickListener(v -> onBackPressed());

        this.scrollView = findViewById(R.id.scrollView);
        this.progressView = findViewById(R.id.progress_view);

        tvDrivingLicenseTitle = findViewById(R.id.profile_tv_dl_title);

        etDLDateObtained = findViewById(R.id.fidv_deliverance_date);
        etDLExpirationDate = findViewById(R.id.fidv_expiration_date);
        cbNoDLExpirationDate = findViewById(R.id.profile_cb_no_dl_expiration_date);
        etDLNumber = findViewById(R.id.profile_et_driving_licence);
        etDLCityOfDeliverance = findViewById(R.id.profile_et_driving_licence_deliverance_place);
        viewDrivingLicenseFileFront = findViewById(R.id.profile_driving_license_file_front);
        viewDrivingLicenseFileBack = findViewById(R.id.profile_driving_license_file_back);

        tvDLDateOfDeliverance = findViewById(R.id.profile_tv_dl_deliverance_date);
        tvDLExpirationDate = findViewById(R.id.profile_tv_dl_expiration_date);
        tvDLCityOfDeliverance = findViewById(R.id.profile_tv_dl_deliverance_place);
        tvDLNumber = findViewById(R.id.profile_tv_driving_licence_number);

        // Registered before initView runs, so the setChecked calls made there also trigger this
        // listener whenever the checked state actually changes. Checking the box hides the
        // expiration field and drops the mandatory suffix from its label.
        cbNoDLExpirationDate.setOnCheckedChangeListener((buttonView, isChecked) -> {
            etDLExpirationDate.setVisibility(isChecked ? View.GONE : View.VISIBLE);

            // Update the label's mandatory suffix when checkbox is changed
            tvDLExpirationDate.setText(isChecked
                    ? getString(R.string.profile_expiration_date_title)
                    : String.format("%s%s",getString(R.string.profile_expiration_date_title), mandatorySuffix));

            // Clears the hidden field so it does not keep a date the user entered earlier.
            if (isChecked) {
                // Remove expiration date
                etDLExpirationDate.setEtDateText(null);
            }
        });

        // Appends the suffix to the label texts from the layout, so it must run exactly once; a
        // second call would give "Number * *".
        setLabelsTexts();

        btnSave = findViewById(R.id.profile_btn_save);
        // Validation, uploads and the update request all start from this button.
        btnSave.setOnClickListener(v -> saveProfile());

        // Fills the form from the cached session member right away, so the screen is not empty
        // while the refresh below is pending.
        initView();

        // Refresh member from server
        showProgressBar();
        // On success the fresh member replaces the session member and initView runs again, which
        // clears and refills every field. Any edits typed in the meantime are therefore lost. On
        // error the form keeps the cached data.
        ApiService.getInstance(this).getMember(new ApiService.ApiResult<Member>() {
            @Override
            public void success(Member member) {
                SessionData.getInstance().setMember(member);
                initView();
                hideProgressBar();
            }

            @Override
            public void error(Error error) {
                hideProgressBar();
            }
        });
    }

    /**
     * Collects whichever of the camera and external-storage permissions are not yet granted and
     * requests them together. Returns true only when both were already granted. When it returns
     * false the picker is not opened, so the user has to tap again after granting.
     */
    private boolean askForCameraPermission() {
        final ArrayList<String> allPermissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            allPermissions.add(Manifest.permission.CAMERA);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            allPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!allPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(this, allPermissions.toArray(new String[0]), CAMERA_PERMISSIONS_CODE);
        }
        return allPermissions.isEmpty();
    }


    /**
     * Opens the camera or gallery chooser with a single pick, but only once the permissions are in
     * place; the 0 is passed through to EasyImage as the request type.
     */
    public void takePicture() {

        if (askForCameraPermission()) {

            EasyImage.configuration(DrivingLicenseActivity.this)
                    .setAllowMultiplePickInGallery(false);

            EasyImage.openChooserWithGallery(DrivingLicenseActivity.this, getString(R.string.pick_image_intent_text), 0);
        }
    }


    @Override
    public void onPickImage(FileInputView fileInputView) {
        // Store which File Input View we are editing
        lastEditedFileInputView = fileInputView;
        takePicture();
    }

    @Override
    public void onViewImage(FileInputView fileInputView) {
        // Store which File Input View we are editing
        lastEditedFileInputView = fileInputView;

        // Start ImageViewerActivity
        Intent startIntent = new Intent(this, ImageViewerActivity.class);
        // A local path wins over a remote id, so an image that was picked but not yet uploaded is
        // the one shown.
        if (!TextUtils.isEmpty(fileInputView.getLocalFilePath())) {
            startIntent.putExtra("localFilePath", fileInputView.getLocalFilePath());
        } else  {
            startIntent.putExtra("remoteFileId", fileInputView.getRemoteFileId());
        }
        // Deleting is only offered while the member is not approved.
        startIntent.putExtra("CanDelete", !currentMember.isApproved());
        startActivityForResult(startIntent, VIEW_IMAGE_REQUEST_CODE);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Viewer results are handled here; everything else belongs to EasyImage.
        if (requestCode == VIEW_IMAGE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // Only the deletion flag matters; closing the viewer without deleting leaves the
                // slot as it was.
                if (data != null && data.getBooleanExtra("ImageDeleted", false)) {
                    if (lastEditedFileInputView != null) {
                        lastEditedFileInputView.didDeleteImage();
                    }
                }
            }
        } else {
            // EasyImage turns the raw activity result into one of the three callbacks below.
            EasyImage.handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback() {
                @Override
                public void onImagePickerError(@NonNull Exception e, EasyImage.ImageSource source, int type) {
                    e.printStackTrace();
                }

                @Override
                public void onImagesPicked(@NonNull List<java.io.File> imageFiles, EasyImage.ImageSource source, int type) {
                    // Uses only the first picked file, resized before it is handed to the slot. On
                    // IOException the slot keeps its previous image.
                    if (imageFiles.size() > 0) {

                        try {
                            java.io.File resizedImage = ImageUtils.resizeImageFileToStandardSize(DrivingLicenseActivity.this, imageFiles.get(0));
                            if (lastEditedFileInputView != null) {
                                lastEditedFileInputView.didChangeImage(resizedImage);
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                }

                @Override
                public void onCanceled(EasyImage.ImageSource source, int type) {
                    // A cancelled camera capture can leave a photo file behind, so it is deleted
                    // here; cancelled gallery picks leave nothing to remove.
                    if(source == EasyImage.ImageSource.CAMERA) {
                        java.io.File photoFile = EasyImage.lastlyTakenButCanceledPhoto(DrivingLicenseActivity.this);
                        if (photoFile != null) photoFile.delete();
                    }
                }
            });
        }

    }



    /**
     * Nothing is uploaded or sent unless every required input passes validation.
     */
    private void saveProfile() {

        boolean valid = validateInput();

        if (valid) {
            // The error branch is empty because fillMember has already hidden the progress view,
            // shown a toast and stopped its chain.
            fillMember(new ApiService.ApiResult<Member>() {
                @Override
                public void success(Member member) {

                    // Update in server
                    ApiService apiService = ApiService.getInstance(DrivingLicenseActivity.this);
                    showProgressBar();
                    // On success the event is tracked, the server's member replaces the session
                    // member, and the screen closes. On error the screen stays open with the
                    // user's input, so the save can be retried.
                    ApiService.ApiResult<Member> fillMemberCallback = new ApiService.ApiResult<Member>() {
                        @Override
                        public void success(Member member) {
                            trackUpdateDrivingLicenseEvent(true);
                            // Save in SessionData
                            SessionData.getInstance().setMember(member);
                            hideProgressBar();
                            Toast.makeText(DrivingLicenseActivity.this, getString(R.string.profile_save_success), Toast.LENGTH_SHORT).show();
                            finish();
                        }

                        @Override
                        public void error(Error error) {
                            hideProgressBar();
                            ErrorHelper.showErrorMessage(DrivingLicenseActivity.this, error);
                            trackUpdateDrivingLicenseEvent(false);

                        }
                    };
                    // Sends currentMember, the same object fillMember filled and passed to this
                    // callback.
                    apiService.updateMember(currentMember, fillMemberCallback);
                }

                @Override
                public void error(Error error) { }
            });

        }

    }


    /**
     * Works as a recursive chain: each call uploads at most one image that has a local path but no
     * remote id, records the new file id in currentMember and then calls itself again. Once
     * nothing is pending, it copies the form fields and calls callback.success. With both images
     * newly picked this takes three calls: front upload, back upload, then the fill. The next pass
     * relies on didChangeImage(result.getId()) giving the slot a remote id, so the same file is
     * not uploaded twice.
     */
    private void fillMember(ApiService.ApiResult<Member> callback) {
        ApiService apiService = ApiService.getInstance(this);

        // Shown on every pass of the chain; only an upload error or the final update response
        // hides it.
        showProgressBar();

        // Check what's lacking
        if (TextUtils.isEmpty(viewDrivingLicenseFileFront.getRemoteFileId()) && !TextUtils.isEmpty(viewDrivingLicenseFileFront.getLocalFilePath())) {
            // Send File to get RemoteId
            apiService.uploadImageFile(viewDrivingLicenseFileFront.getLocalFilePath(), new ApiService.ApiResult<File>() {
                // Front upload finished: creates a licence if the member has none, then stores the
                // returned id as a FRONT document.
                @Override
                public void success(File result) {
                    // Check if there's something to create
                    if (currentMember.getDrivingLicence() == null) {
                        currentMember.setDrivingLicence(new DrivingLicence());
                    }

                    DocumentFile documentFile = new DocumentFile();
                    documentFile.setType(DocumentFileType.FRONT);
                    documentFile.setFileId(result.getId());

                    currentMember.getDrivingLicence().setFrontFile(documentFile);

                    // Mark the File as Remote
                    viewDrivingLicenseFileFront.didChangeImage(result.getId());
                    // Continue
                    fillMember(callback);
                }

                // The chain stops here; the caller gets the error and nothing is sent to the
                // server.
                @Override
                public void error(Error error) {
                    hideProgressBar();
                    Toast.makeText(DrivingLicenseActivity.this, getString(R.string.profile_error_send_api), Toast.LENGTH_SHORT).show();
                    callback.error(error);
                }
            });
        } else if (TextUtils.isEmpty(viewDrivingLicenseFileBack.getRemoteFileId()) && !TextUtils.isEmpty(viewDrivingLicenseFileBack.getLocalFilePath())) {
            // It changed and not uploaded yet (has a new temp local file path)
            apiService.uploadImageFile(viewDrivingLicenseFileBack.getLocalFilePath(), new ApiService.ApiResult<File>() {
                // Same as the front branch, with the id stored as a BACK document.
                @Override
                public void success(File result) {
                    if (currentMember.getDrivingLicence() == null) {
                        currentMember.setDrivingLicence(new DrivingLicence());
                    }

                    DocumentFile documentFile = new DocumentFile();
                    documentFile.setType(DocumentFileType.BACK);
                    documentFile.setFileId(result.getId());

                    currentMember.getDrivingLicence().setBackFile(documentFile);

                    // Mark the File as Remote
                    viewDrivingLicenseFileBack.didChangeImage(result.getId());
                    // Continue
                    fillMember(callback);
                }

                // The chain stops here; the caller gets the error and the front image, if it was
                // uploaded, stays recorded in currentMember.
                @Override
                public void error(Error error) {
                    hideProgressBar();
                    Toast.makeText(DrivingLicenseActivity.this, getString(R.string.profile_error_send_api), Toast.LENGTH_SHORT).show();
                    callback.error(error);
                }
            });
        } else {

            // Final pass: no uploads are pending, so the form values are copied into the licence
            // object.
            DrivingLicence drivingLicence = currentMember.getDrivingLicence();
            if (drivingLicence == null) {
                drivingLicence = new DrivingLicence();
            }

            // The issue date is only overwritten when one is selected; otherwise the stored value
            // stays. LocalDate.fromDateFields reads the Date in the device's default time zone.
            if (etDLDateObtained.getSelectedDate() != null) {
                drivingLicence.setDeliveranceDate(LocalDate.fromDateFields(etDLDateObtained.getSelectedDate().toDate()));
            }
            // The expiration date is set to null when none is selected, so checking "no
            // expiration" also clears any date the server held.
            if (etDLExpirationDate.getSelectedDate() != null) {
                drivingLicence.setExpirationDate(LocalDate.fromDateFields(etDLExpirationDate.getSelectedDate().toDate()));
            } else {
                drivingLicence.setExpirationDate(null);
            }
            // Trimmed, so a value made only of spaces is stored as an empty string.
            drivingLicence.setLicenceNumber(etDLNumber.getText().toString().trim());
            drivingLicence.setCityDeliverance(etDLCityOfDeliverance.getText().toString().trim());

            // Ok, everything done
            currentMember.setDrivingLicence(drivingLicence);

            // Fills in each missing custom field id from its nested field object before the member
            // is sent. Entries that have neither the id nor the object are left unchanged.
            if (currentMember.getMemberCustomValues() != null) {
                for (MemberCustomFieldValue customFieldValue : currentMember.getMemberCustomValues()) {
                    if (TextUtils.isEmpty(customFieldValue.getCompanyCustomFieldId())) {
                        if (customFieldValue.getCompanyCustomField() != null) {
                            customFieldValue.setCompanyCustomFieldId(customFieldValue.getCompanyCustomField().getId());
                        }
                    }
                }
            }

            // Runs synchronously on this pass, or on the callback of the last upload.
            callback.success(currentMember);

        }
    }


    /**
     * Rebuilds currentMember and resets every input before filling it, so nothing is left over
     * from an earlier call. The LoganSquare round trip makes a separate copy, so edits do not
     * touch the session member until a save succeeds. If the round trip throws, the shared
     * instance itself is used and edits write straight through to it. A null member leaves the
     * views untouched.
     */
    public void initView() {

        // Create a copy through serialization
        try {
            currentMember = LoganSquare.parse(LoganSquare.serialize(SessionData.getInstance().getMember()), Member.class);
        } catch (Exception e) {
            currentMember = SessionData.getInstance().getMember();
        }

        if (currentMember != null) {
            // The save button is hidden once the licence itself is approved.
            btnSave.setVisibility(currentMember.getDrivingLicence() != null && currentMember.getDrivingLicence().isApproved() ? View.GONE : View.VISIBLE);

            etDLDateObtained.setEtDateText(null);
            etDLExpirationDate.setEtDateText(null);
            etDLNumber.setText(null);
            etDLCityOfDeliverance.setText(null);

            DrivingLicence dl = currentMember.getDrivingLicence();

            // Starts unchecked and only becomes checked when a licence exists without an
            // expiration date. A member without a licence therefore sees the expiration field.
            cbNoDLExpirationDate.setChecked(false);

            if (dl != null) {

                LocalDate deliveranceDate = dl.getDeliveranceDate();
                if (deliveranceDate != null) {
                    etDLDateObtained.setDate(deliveranceDate.getYear(), deliveranceDate.getMonthOfYear(), deliveranceDate.getDayOfMonth());
                }

                LocalDate expirationDate = dl.getExpirationDate();
                if (expirationDate != null) {
                    etDLExpirationDate.setDate(expirationDate.getYear(), expirationDate.getMonthOfYear(), expirationDate.getDayOfMonth());
                    // Set explicitly to cover a licence that has an expiration date; the other
                    // branch handles the no-expiration case.
                    cbNoDLExpirationDate.setChecked(false);
                } else {
                    // Is null
                    etDLExpirationDate.setEtDateText(null);
                    cbNoDLExpirationDate.setChecked(true);
                }

                etDLNumber.setText(dl.getLicenceNumber());
                etDLCityOfDeliverance.setText(dl.getCityDeliverance());
            }

            // Set here directly because the checkbox listener only runs when the checked state
            // changes, so it would not update the field on every fill.
            etDLExpirationDate.setVisibility(cbNoDLExpirationDate.isChecked() ? View.GONE : View.VISIBLE);

            // Fill input labels
            tvDLExpirationDate.setText(cbNoDLExpirationDate.isChecked()
                    ? getString(R.string.profile_expiration_date_title)
                    : String.format("%s%s", getString(R.string.profile_expiration_date_title), mandatorySuffix));

            // Stays null when there is no licence or no file, which leaves the slot empty.
            String drivingLicenseFileFrontId = null;
            String drivingLicenseFileBackId = null;
            if (dl != null) {
                DocumentFile frontFile = dl.getFrontFile();
                DocumentFile backFile = dl.getBackFile();

                drivingLicenseFileFrontId = frontFile == null ? null : frontFile.getFileId();
                drivingLicenseFileBackId = backFile == null ? null : backFile.getFileId();
            }
            // Both image slots get the mandatory suffix in their titles and this activity as their
            // listener.
            viewDrivingLicenseFileFront.init(String.format("%s%s",getString(R.string.profile_driving_licence_file_front), mandatorySuffix), drivingLicenseFileFrontId, this, true, false);
            viewDrivingLicenseFileBack.init(String.format("%s%s",getString(R.string.profile_driving_licence_file_back), mandatorySuffix), drivingLicenseFileBackId, this, true, false);

            // The issue date cannot be later than now, and the expiration date cannot be earlier
            // than now.
            etDLDateObtained.setMaxDate(Calendar.getInstance().getTimeInMillis());
            etDLExpirationDate.setMinDate(Calendar.getInstance().getTimeInMillis());

            // EditText array that holds all the EditText that are checked for validity
            editTexts = new ArrayList<>();
            // The list is rebuilt on every call. For an approved member it stays empty, so
            // validation then only checks the two image slots.
            if (!currentMember.isApproved()) {
                // Only add this for validation if not approved
                editTexts.add(etDLDateObtained.getEtDate());
                editTexts.add(etDLExpirationDate.getEtDate());
                editTexts.add(etDLNumber);
                editTexts.add(etDLCityOfDeliverance);
            }
            // Every field and the checkbox are locked and grayed once the member is approved.
            setEditable(etDLDateObtained, !currentMember.isApproved());
            setEditable(cbNoDLExpirationDate, !currentMember.isApproved());
            setEditable(etDLExpirationDate, !currentMember.isApproved());
            setEditable(etDLNumber, !currentMember.isApproved());
            setEditable(etDLCityOfDeliverance, !currentMember.isApproved());

        }

    }

    /**
     *  Mark the EditText as editable or not, and apply visual effects accordingly
     * @param inputView   View (EditText, SegmentedControl or else...)
     * @param editable  Mark the EditText as editable or not
     */
    private void setEditable(View inputView, boolean editable) {

        // Dispatches on the view's runtime type; views of any other type are left unchanged.
        int grayedTextColor = Color.GRAY;

        // Clears every touch, focus and cursor flag together, because disabling alone would still
        // leave some of them active.
        if (inputView instanceof EditText) {
            EditText editText = (EditText) inputView;
            editText.setClickable(editable);
            editText.setFocusableInTouchMode(editable);
            editText.setFocusable(editable);
            editText.setEnabled(editable);
            editText.setCursorVisible(editable);

            editText.setTextColor(editable? ThemeUtils.getColorFromAttribute(this, R.attr.glide_default_text_color) : grayedTextColor);
        } else if (inputView instanceof FormInputDateView) {
            // The date view applies the editable state itself; only its text colour is set here.
            FormInputDateView formInputDateView = (FormInputDateView) inputView;
            formInputDateView.setEditable(editable);

            formInputDateView.getEtDate().setTextColor(editable ? ThemeUtils.getColorFromAttribute(this, R.attr.glide_default_text_color) : grayedTextColor);
        } else if (inputView instanceof SegmentedControl) {
            // These controls only need enabling or disabling, with no colour change.
            inputView.setEnabled(editable);
        } else if (inputView instanceof CheckBox) {
            inputView.setEnabled(editable);
        }

    }


    /**
     *  Set labels texts (with suffix for mandatory fields)
     */
    private void setLabelsTexts() {

        // Appends the suffix to the text the label got from the layout.
        tvDLDateOfDeliverance.setText(String.format("%s%s", tvDLDateOfDeliverance.getText(), mandatorySuffix));
        tvDLNumber.setText(String.format("%s%s", tvDLNumber.getText(), mandatorySuffix));
        tvDLCityOfDeliverance.setText(String.format("%s%s", tvDLCityOfDeliverance.getText(), mandatorySuffix));

    }


    // VALIDITY //

    // List of EditText that are verified for validity
    public List<EditText> editTexts;

    /**
     *  Check user input in the input views, and scroll to the first invalid one
     * @return  Return true if everything is OK, false otherwise
     */
    private boolean validateInput() {
        // Checks every input rather than stopping at the first failure, so each invalid field
        // shows its error. The first invalid view, in check order, is the one the screen scrolls
        // to.
        View firstInvalidView = null;
        // Validate EditText views
        boolean validEditTexts = true;
        for (EditText editText : editTexts) {
           // The expiration field is only required when the "no expiration" box is unchecked.
           if (editText == etDLExpirationDate.getEtDate()) {
                if (!cbNoDLExpirationDate.isChecked() && !ValidatorHelper.verifyEditTextForm(editText, this)) {
                    validEditTexts = false;
                    if (firstInvalidView == null) {
                        firstInvalidView = editText;
                    }
                }
           } else if (!ValidatorHelper.verifyEditTextForm(editText, this)) {
                validEditTexts = false;
                if (firstInvalidView == null) {
                    firstInvalidView = editText;
                }
            }
        }

        // Validate FileInputViews
        boolean validDrivingLicenseFront = viewDrivingLicenseFileFront.verifyInput();
        // The image slots are verified even when a text field has already failed, but they only
        // become the scroll target if no text field failed.
        if (!validDrivingLicenseFront && firstInvalidView == null) {
            firstInvalidView = viewDrivingLicenseFileFront;
        }
        boolean validDrivingLicenseBack = viewDrivingLicenseFileBack.verifyInput();
        if (!validDrivingLicenseBack && firstInvalidView == null) {
            firstInvalidView = viewDrivingLicenseFileBack;
        }

        // Now comes the verdict
        if (validEditTexts && validDrivingLicenseFront && validDrivingLicenseBack) {
            // Good to go
            return true;
        } else {

            // Converts the view's rect into scroll view coordinates and scrolls a label height
            // above it, so the field's label stays visible. Clamped at 0: with a top of 40 px and
            // a label height of 56 px the scroll goes to 0.
            if (firstInvalidView != null) {
                Rect invalidViewRect = new Rect();
                firstInvalidView.getDrawingRect(invalidViewRect);
                scrollView.offsetDescendantRectToMyCoords(firstInvalidView, invalidViewRect);
                int smoothScrollToValue = Math.max(0, invalidViewRect.top - getResources().getDimensionPixelSize(R.dimen.edit_text_label_height));
                scrollView.smoothScrollTo(0, smoothScrollToValue);
            }
            return false;
        }
    }

    /**
     * The label is "true" or "false". The status comes from currentMember, the locally filled
     * copy, not from the member the server returned.
     */
    private void trackUpdateDrivingLicenseEvent(boolean success) {
        Bundle tracking = new Bundle();
        tracking.putString("eventCategory", "Profile");
        tracking.putString("eventAction", "UpdateDrivingLicense");
        tracking.putString("eventLabel", String.valueOf(success));

        if (currentMember != null && currentMember.getDrivingLicence() != null) {
            tracking.putString("drivingLicenseValidationStatus", currentMember.getDrivingLicence().getStatus());
        }

        TrackingUtils.trackEvent(tracking);
    }

    @Override
    public Bundle getTrackingBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("pageTopCategory", "Profile");
        bundle.putString("pageCategory", "ProfileDetails");
        bundle.putString("screenName", "DrivingLicenseDetails");
        if (currentMember != null && currentMember.getDrivingLicence() != null) {
            bundle.putString("drivingLicenseValidationStatus", currentMember.getDrivingLicence().getStatus());
        }
        return bundle;
    }

    @Override
    public void showProgressBar() {
        // Guards against a call made before onCreate has found the progress view.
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
}
