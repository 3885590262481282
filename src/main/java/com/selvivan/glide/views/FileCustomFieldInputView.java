/*
 * Renders one file-type company custom field as a title, an error line and a button that either
 * starts picking an image or shows the chosen one. init binds a field model and an optional stored
 * file id, didChangeImage records a newly picked local file, verifyInput checks whether a required
 * field has a value, and getCustomFieldValue packs the result for saving. The local path and the
 * remote id are shared state that sets the button label, the click action and validity. A listener
 * handles picking and viewing, and an optional delegate can make the field mandatory at run time.
 */
package com.selvivan.glide.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvivan.glide.R;
import com.selvivan.glide.models.custom_fields.CompanyCustomField;
import com.selvivan.glide.models.custom_fields.CompanyCustomFieldType;
import com.selvivan.glide.models.custom_fields.MemberCustomFieldValue;

import java.io.File;

public class FileCustomFieldInputView extends LinearLayout {

    public interface FileCustomFieldInputViewInteractionsListener {
        void onPickImage(FileCustomFieldInputView fileCustomFieldInputView);
        void onViewImage(FileCustomFieldInputView fileCustomFieldInputView);
    }

    /**
     * Receives pick and view requests from the button; while it is null, clicks do nothing.
     */
    public FileCustomFieldInputViewInteractionsListener listener;
    /**
     * Consulted by verifyInput and updateTitle for conditional mandatoriness; when null, only the
     * field's own flag counts.
     */
    public CompanyCustomFieldInputView.CustomFieldViewDelegate delegate;
    public CompanyCustomField customField;
    public TextView tvTitle;
    public TextView tvError;
    public Button btnAddShowImage;

    /**
     * Absolute path of an image picked on the device; setting it through didChangeImage also
     * clears remoteFileId.
     */
    public String localFilePath;
    /**
     * Id of a file already stored for this field, passed in through init; a non-empty value here
     * or in localFilePath counts as having an image.
     */
    public String remoteFileId;

    public FileCustomFieldInputView(Context context) {
        super(context);
        inflate(context);
    }

    public FileCustomFieldInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context);
    }

    public FileCustomFieldInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FileCustomFieldInputView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        inflate(context);
    }

    /**
     * Every constructor runs this, so the three child views are cached before init or setEnabled
     * can use them.
     */
    private void inflate(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_file_custom_field_input_view, this, true);
        tvTitle = (TextView) findViewById(R.id.file_custom_field_tv_title);
        tvError = (TextView) findViewById(R.id.file_custom_field_tv_error);
        btnAddShowImage = (Button) findViewById(R.id.file_custom_field_btn_image);
    }

    public CompanyCustomField getCustomField() {
        return customField;
    }

    public void setCustomField(CompanyCustomField customField) {
        this.customField = customField;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Enabling or disabling a layout does not reach its children, so the button has to be
        // switched on its own.
        btnAddShowImage.setEnabled(enabled);
    }

    public View.OnClickListener imageOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener == null) {
                return;
            }
            // With no stored id and no local path there is nothing to show, so the click starts
            // picking; otherwise it opens the existing image.
            if (TextUtils.isEmpty(remoteFileId) && TextUtils.isEmpty(localFilePath)) {
                listener.onPickImage(FileCustomFieldInputView.this);
            } else {
                listener.onViewImage(FileCustomFieldInputView.this);
            }
        }
    };

    public void init(
            CompanyCustomField customField,
            String remoteFileId,
            FileCustomFieldInputViewInteractionsListener listener,
            CompanyCustomFieldInputView.CustomFieldViewDelegate delegate
    ) {
        this.customField = customField;
        this.listener = listener;
        this.delegate = delegate;
        // State is cleared first so that a reused view never keeps a previous field's image, title
        // or click handler, even when the early return below is taken.
        this.localFilePath = null;
        this.remoteFileId = remoteFileId;
        this.tvTitle.setText(null);
        btnAddShowImage.setText(null);
        btnAddShowImage.setText(R.string.damage_reports_add_image);
        btnAddShowImage.setOnClickListener(null);
        // A missing or non-FILE field leaves the view blank, with the add label and no click
        // handler.
        if (customField == null || !CompanyCustomFieldType.FILE.equals(customField.getFieldType())) {
            return;
        }

        updateTitle();
        // Only the remote id is checked because localFilePath was just reset to null.
        btnAddShowImage.setText(
                TextUtils.isEmpty(remoteFileId)
                        ? R.string.damage_reports_add_image
                        : R.string.damage_reports_show_image
        );
        btnAddShowImage.setOnClickListener(imageOnClickListener);
    }

    public boolean verifyInput() {
        boolean isValid = true;
        // A view that is not visible is never mandatory, so it always passes and its error is
        // hidden; otherwise either the field's own flag or the delegate can require a value.
        boolean mandatory = (customField != null && getVisibility() == View.VISIBLE &&
                (customField.isMandatory() ||
                        (delegate != null && delegate.isCustomFieldMandatory(customField))));

        if (customField != null && mandatory) {
            if (TextUtils.isEmpty(remoteFileId) && TextUtils.isEmpty(localFilePath)) {
                isValid = false;
                tvError.setText(getResources().getString(R.string.profile_input_error_required));
                tvError.setVisibility(View.VISIBLE);
            } else {
                tvError.setText(null);
                tvError.setVisibility(View.GONE);
            }
        } else {
            tvError.setText(null);
            tvError.setVisibility(View.GONE);
        }

        return isValid;
    }

    public void updateTitle() {
        // Expects customField to be non-null. The star is added only for conditionally mandatory
        // fields that the delegate currently reports as required, so a label "Photo" becomes
        // "Photo *".
        String title = customField.getLocalizedLabel();
        if (customField.isMandatoryConditioned() && delegate != null && delegate.isCustomFieldMandatory(customField)) {
            title = title + " *";
        }
        tvTitle.setText(title);
    }

    public void didChangeImage(File image) {
        // A null file clears the local path, and the remote id is dropped either way, so passing
        // null leaves the field empty with the add label.
        localFilePath = image == null ? null : image.getAbsolutePath();
        remoteFileId = null;
        btnAddShowImage.setText(
                TextUtils.isEmpty(localFilePath)
                        ? R.string.damage_reports_add_image
                        : R.string.damage_reports_show_image
        );
        // The error is hidden on any change, even a reset to empty; verifyInput shows it again if
        // needed.
        tvError.setText(null);
        tvError.setVisibility(GONE);
    }

    public MemberCustomFieldValue getCustomFieldValue() {
        MemberCustomFieldValue memberCustomFieldValue = null;
        // Returns null when no image is set. A remote id takes precedence over a local path, and
        // customField must be non-null whenever a value exists.
        if (!TextUtils.isEmpty(remoteFileId) || !TextUtils.isEmpty(localFilePath)) {
            memberCustomFieldValue = new MemberCustomFieldValue();
            if (!TextUtils.isEmpty(remoteFileId)) {
                memberCustomFieldValue.setValue(remoteFileId);
            } else {
                memberCustomFieldValue.setLocalFilePath(localFilePath);
            }
            memberCustomFieldValue.setCompanyCustomFieldId(customField.getId());
        }
        return memberCustomFieldValue;
    }

}
