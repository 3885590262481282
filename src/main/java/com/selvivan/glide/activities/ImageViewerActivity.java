/*
 * Shows one image full screen and lets the caller learn whether the user asked to delete it. The
 * image comes either from a local file path or from the API by file id, delivered as base64
 * content. The local path wins when both extras are present, and with neither no image is loaded.
 * The delete button only reports back: it finishes with RESULT_OK and a true flag under
 * IMAGE_DELETED_EVENT_KEY, so the actual removal is left to the caller.
 */
package com.selvivan.glide.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import common.helpers.bundle.util.BitMath;

import com.selvivan.glide.R;
import com.selvivan.glide.models.booking.File;
import com.selvivan.glide.network.ApiService;
import com.selvivan.glide.utils.ErrorHelper;
import com.selvivan.glide.utils.ImageUtils;
import com.selvivan.glide.views.TouchImageView;

public class ImageViewerActivity extends BaseActivity {

    public static final String PARAM_LOCAL_FILE_PATH = "localFilePath";
    public static final String PARAM_REMOTE_FILE_ID = "remoteFileId";
    public static final String PARAM_CAN_DELETE = "CanDelete";

    public static final String IMAGE_DELETED_EVENT_KEY = "ImageDeleted";

    public TouchImageView imageView;
    public ProgressBar progressBar;
    public View btnDelete;
    /**
     * Read from the intent, defaulting to true when the extra is absent; it is also reported in
     * the tracking bundle.
     */
    public boolean canDelete;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_image_viewer);

        imageView = (TouchImageView) findViewById(R.id.image_view);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        btnDelete = findViewById(R.id.btn_delete);

        Intent intent = getIntent();
        canDelete = intent.getBooleanExtra(PARAM_CAN_DELETE, true);
        if (!TextUtils.isEmpty(intent.getStringExtra(PARAM_LOCAL_FILE_PATH))) {
            imageView.setImageURI(Uri.parse(intent.getStringExtra(PARAM_LOCAL_FILE_PATH)));
            btnDelete.setVisibility(canDelete ? View.VISIBLE : View.GONE);
        } else if (!TextUtils.isEmpty(intent.getStringExtra(PARAM_REMOTE_FILE_ID))) {
            progressBar.setVisibility(View.VISIBLE);
            // Kept hidden while the file loads, then shown in either callback when canDelete
            // allows it.
            btnDelete.setVisibility(View.GONE);
            ApiService.getInstance(this).getFileContent(intent.getStringExtra(PARAM_REMOTE_FILE_ID), new ApiService.ApiResult<File>() {
                @Override
                public void success(File file) {
                    progressBar.setVisibility(View.GONE);
                    btnDelete.setVisibility(canDelete ? View.VISIBLE : View.GONE);
                    imageView.setImageBitmap(ImageUtils.convertBase64ToBitmap(file.getContent()));
                    // Resets the zoom level to 1.0 for the newly set bitmap.
                    imageView.setZoom(1.0F);
                }

                @Override
                public void error(com.selvivan.glide.models.booking.Error error) {
                    progressBar.setVisibility(View.GONE);
                    btnDelete.setVisibility(canDelete ? View.VISIBLE : View.GONE);
                    ErrorHelper.showErrorMessage(ImageViewerActivity.this, error);
                }
            });
        }

        // Closing sets no result, so the caller receives RESULT_CANCELED.
        findViewById(R.id.btn_close).setOnClickListener(view -> finish());

        btnDelete.setOnClickListener(view -> {
            Intent intentResult = new Intent();
            intentResult.putExtra(IMAGE_DELETED_EVENT_KEY, true);
            setResult(Activity.RESULT_OK, intentResult);
            finish();
        });
    }

    @Override
    public Bundle getScreenTrackingBundle() {
        Bundle bundle = BitMath.createBundle("pageTopCategory", "Other", "pageCategory", "ImageViewer");
        bundle.putString("screenName", "ImageViewer");
        bundle.putString("canDelete", String.valueOf(canDelete));
        return bundle;
    }
}
