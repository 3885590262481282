/*
 * Generic image-file input with a caller-supplied title and a fixed mandatory flag, using the same
 * layout as the custom-field variant. init sets the title, an optional stored file id, the
 * listener and whether viewing is allowed. The two didChangeImage overloads and didDeleteImage
 * then replace or clear the image, and verifyInput reports whether a required image is missing.
 * The remote id and the local path are shared state behind the button label, the click action and
 * validation, and this class's methods keep at most one of them non-empty.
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

import java.io.File;

public class FileInputView extends LinearLayout {

    public interface FileInputViewInteractionsListener {
        void onPickImage(FileInputView fileInputView);

        void onViewImage(FileInputView fileInputView);
    }

    public FileInputViewInteractionsListener listener;
    public TextView tvTitle;
    public TextView tvError;
    public Button btnAddShowImage;
    /**
     * Set by init; unlike the custom-field view, validation here does not depend on visibility.
     */
    public boolean isMandatory;

    public String localFilePath;
    public String remoteFileId;

    /**
     * When false, the button always offers picking and shows the add label, even if a file is
     * already set.
     */
    public boolean canViewFile = true;

    public FileInputView(Context context) {
        super(context);
        inflate(context);
    }

    public FileInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context);
    }

    public FileInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FileInputView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        inflate(context);
    }

    private void inflate(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_file_custom_field_input_view, this, true);
        tvTitle = (TextView) findViewById(R.id.file_custom_field_tv_title);
        tvError = (TextView) findViewById(R.id.file_custom_field_tv_error);
        btnAddShowImage = (Button) findViewById(R.id.file_custom_field_btn_image);
    }

    public View.OnClickListener imageOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener == null) {
                return;
            }
            // A stored id with canViewFile false still calls onPickImage, so the user can only
            // replace the file.
            if ((TextUtils.isEmpty(remoteFileId) && TextUtils.isEmpty(localFilePath)) || !canViewFile) {
                listener.onPickImage(FileInputView.this);
            } else {
                listener.onViewImage(FileInputView.this);
            }
        }
    };

    public void init(
            String title,
            String remoteFileId,
            FileInputViewInteractionsListener listener,
            boolean isMandatory) {
        // Viewing the file is allowed by default.
        init(title, remoteFileId, listener, isMandatory, true);
    }

    public void init(
            String title,
            String remoteFileId,
            FileInputViewInteractionsListener listener,
            boolean isMandatory,
            boolean canViewFile) {
        this.listener = listener;
        this.isMandatory = isMandatory;
        this.canViewFile = canViewFile;
        this.localFilePath = null;
        this.remoteFileId = remoteFileId;
        this.tvTitle.setText(title);
        // The label shows the view text only when a stored id exists and viewing is allowed.
        btnAddShowImage.setText(
                TextUtils.isEmpty(remoteFileId) || !canViewFile
                        ? R.string.damage_reports_add_image
                        : R.string.damage_reports_show_image
        );
        btnAddShowImage.setOnClickListener(imageOnClickListener);
    }

    public boolean verifyInput() {
        boolean isValid = true;

        // Any non-empty id or path satisfies a mandatory field; a non-mandatory field always
        // passes and hides the error.
        if (isMandatory && TextUtils.isEmpty(remoteFileId) && TextUtils.isEmpty(localFilePath)) {
            isValid = false;
            tvError.setText(getResources().getString(R.string.profile_input_error_required));
            tvError.setVisibility(View.VISIBLE);
        } else {
            tvError.setText(null);
            tvError.setVisibility(View.GONE);
        }

        return isValid;
    }

    public String getLocalFilePath() {
        return localFilePath;
    }

    public String getRemoteFileId() {
        return remoteFileId;
    }

    public void didChangeImage(File image) {
        // A picked local file replaces the stored id; a null file leaves both empty.
        localFilePath = image == null ? null : image.getAbsolutePath();
        remoteFileId = null;
        btnAddShowImage.setText(
                TextUtils.isEmpty(localFilePath) || !canViewFile
                        ? R.string.damage_reports_add_image
                        : R.string.damage_reports_show_image
        );
        tvError.setText(null);
        tvError.setVisibility(GONE);
    }

    /**
     * Switches the field to a stored id and discards any local path; a null or empty id leaves the
     * add label.
     */
    public void didChangeImage(String fileId) {
        localFilePath = null;
        remoteFileId = fileId;
        btnAddShowImage.setText(
                TextUtils.isEmpty(remoteFileId) || !canViewFile
                        ? R.string.damage_reports_add_image
                        : R.string.damage_reports_show_image
        );
        tvError.setText(null);
        tvError.setVisibility(GONE);
    }

    /**
     * Returns the view to its empty state, so the next click starts picking whenever a listener is
     * set.
     */
    public void didDeleteImage() {
        localFilePath = null;
        remoteFileId = null;
        btnAddShowImage.setText(R.string.damage_reports_add_image);
        tvError.setText(null);
        tvError.setVisibility(GONE);
    }
}
