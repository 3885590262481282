/*
 * Guides the user through photographing a vehicle one side at a time, with a Fotoapparat camera
 * preview, an outline mask for each side and zoom and flash controls, and hands the collected
 * photo paths back to the caller as LoganSquare JSON. onCreate reads the incoming
 * DamageReportPhotos and starting side, binds the views and builds the camera, which onStart
 * starts once permissions are held; adjustViewContent then wires zoom from the camera's
 * capabilities. capturePhotoOnClick saves and resizes a shot and shows it for review;
 * usePhotoOnClick stores its path in the current side's field and gotoNextSideOrFinish moves to
 * the next side still without a path, or finishes. The seek bar progress, cameraZoom and
 * scaleFactor are shared zoom state that both the slider and the pinch gesture keep in step.
 */
package com.selvivan.glide.activities;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;

import com.bluelinelabs.logansquare.LoganSquare;
import com.selvivan.glide.R;
import com.selvivan.glide.models.booking.DamageReportPhotos;
import com.selvivan.glide.utils.CameraPermissionsDelegate;
import com.selvivan.glide.utils.ImageUtils;
import com.selvivan.glide.utils.Log;
import com.selvivan.glide.views.VerticalSeekBar;

import io.fotoapparat.Fotoapparat;
import io.fotoapparat.configuration.CameraConfiguration;
import io.fotoapparat.configuration.UpdateConfiguration;
import io.fotoapparat.log.LoggersKt;
import io.fotoapparat.parameter.ScaleType;
import io.fotoapparat.parameter.Zoom;
import io.fotoapparat.preview.Frame;
import io.fotoapparat.preview.FrameProcessor;
import io.fotoapparat.result.PhotoResult;
import io.fotoapparat.selector.AspectRatioSelectorsKt;
import io.fotoapparat.selector.FlashSelectorsKt;
import io.fotoapparat.selector.FocusModeSelectorsKt;
import io.fotoapparat.selector.LensPositionSelectorsKt;
import io.fotoapparat.selector.PreviewFpsRangeSelectorsKt;
import io.fotoapparat.selector.ResolutionSelectorsKt;
import io.fotoapparat.selector.SelectorsKt;
import io.fotoapparat.selector.SensorSensitivitySelectorsKt;
import io.fotoapparat.view.CameraView;
import io.fotoapparat.view.FocusView;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own scale listener: gestureScale reports to this activity, and it receives pinch
 * events only through the touch listener that adjustViewContent puts on pinchToZoomView.
 */
public class VehicleSidesCameraActivity extends BaseFullScreenActivity implements ScaleGestureDetector.OnScaleGestureListener {
    /**
     * The permission check and request go through this delegate, and the grant is read back
     * through it in onRequestPermissionsResult.
     */
    public final CameraPermissionsDelegate permissionsDelegate = new CameraPermissionsDelegate(this);

    /**
     * Both the incoming photos and the returned result use this key, each carrying
     * DamageReportPhotos serialized as JSON.
     */
    public static final String KEY_VEHICLE_PHOTOS = "vehiclePhotos";
    public static final String KEY_CURRENT_SIDE = "currentSide";
    public static final String KEY_IS_COMMERCIAL = "isCommercial";
    public static final String LOGGING_TAG = "Camera Example";
    /**
     * The four flash values serve only as switch labels, and changeFlashModeOnClick steps through
     * them in the order AUTO, ON, TORCH, OFF and back to AUTO.
     */
    public static final int FLASH_AUTO = 0;
    public static final int FLASH_ON = 1;
    public static final int FLASH_TORCH = 2;
    public static final int FLASH_OFF = 3;
    public static final String KEY_IS_START_FEEDBACK = "isStartFeedback";
    /**
     * When true, a fifth side (the trunk) follows side 3, and commercial-style icons and masks are
     * used.
     */
    public boolean isCommercial;

    public int currentFlashMode = FLASH_AUTO;

    public Fotoapparat fotoapparat;

    /**
     * Gates starting and stopping the camera in onStart and onStop. It becomes true either in
     * onCreate or when the grant arrives.
     */
    public boolean hasCameraAndStoragePermissions;

    public CameraView cameraView;
    /**
     * Used only when rotateCameraOnClick switches lens, while the first camera takes its settings
     * from createFotoapparat. Each firstAvailable takes the first option the device supports, so
     * the flash starts in auto where that is available.
     */
    public CameraConfiguration cameraConfiguration = CameraConfiguration.builder()
            .photoResolution(AspectRatioSelectorsKt.wideRatio(ResolutionSelectorsKt.highestResolution()))
            .previewResolution(AspectRatioSelectorsKt.wideRatio(ResolutionSelectorsKt.highestResolution()))
            .focusMode(SelectorsKt.firstAvailable(
                    FocusModeSelectorsKt.continuousFocusPicture(),
                    FocusModeSelectorsKt.autoFocus(),
                    FocusModeSelectorsKt.fixed()
            ))
            .flash(SelectorsKt.firstAvailable(
                    FlashSelectorsKt.autoFlash(),
                    FlashSelectorsKt.on(),
                    FlashSelectorsKt.off()
            ))
            .previewFpsRange(PreviewFpsRangeSelectorsKt.highestFps())
            .sensorSensitivity(SensorSensitivitySelectorsKt.highestSensorSensitivity())
            .frameProcessor(new SampleFrameProcessor())
            .build();

    public FocusView focusView;
    public View pinchToZoomView;

    public AppCompatImageButton btnRotateCamera;
    public AppCompatImageButton btnFlash;
    public VerticalSeekBar seekBarZoom;
    /**
     * Set by setupZoom. The pinch path relies on it, and that path is safe because the touch
     * listener is attached only after setupZoom has run.
     */
    public Zoom.VariableZoom cameraZoom;
    public boolean activeCameraBack = true;
    public TextView tvZoomLevel;
    public View layoutZoom;
    public ImageView ivResult;
    public View layoutCapture;
    public View layoutResult;
    public View progressView;
    public View layoutVehicleSide;
    public ImageView ivSide;
    public TextView tvSideName;
    public TextView tvSideNumber;
    public TextView tvSideHelp;
    public ImageView ivMaskLeft;
    public ImageView ivMaskRight;
    public ImageView ivMaskCenter;
    public ScaleGestureDetector gestureScale;
    /**
     * The current zoom as a multiplier, where 1.0 means no zoom, taken from a zoom ratio divided
     * by 100.
     */
    public float scaleFactor = 1.0f;
    /**
     * The side index runs from 0 to 4: front left, front right, back right, back left, then trunk.
     * The label shown is one higher.
     */
    public int currentVehicleSide = 0;

    /**
     * Replaced by the parsed intent extra in onCreate. Once a side's path field is non-null,
     * gotoNextSideOrFinish skips that side.
     */
    public DamageReportPhotos damageReportPhotos = new DamageReportPhotos();
    /**
     * Holds the path of the most recent resized capture, which usePhotoOnClick stores for the
     * current side.
     */
    public String currentImageFilePath;

    @SuppressLint("ClickableViewAccessibility")
    private void adjustViewContent() {
        fotoapparat.getCapabilities().whenDone(capabilities -> {
            if (capabilities != null && capabilities.getZoom() instanceof Zoom.VariableZoom) {
                layoutZoom.setVisibility(View.VISIBLE);
                pinchToZoomView.setVisibility(View.VISIBLE);
                setupZoom((Zoom.VariableZoom) capabilities.getZoom());
                pinchToZoomView.setOnTouchListener((v, event) -> {
                    focusView.onTouchEvent(event);
                    gestureScale.onTouchEvent(event);
                    return true;
                });
            } else {
                layoutZoom.setVisibility(View.GONE);
                pinchToZoomView.setVisibility(View.GONE);
            }
        });

        // The icon shows the lens that a tap would switch to, not the one in use.
        btnRotateCamera.setImageResource(activeCameraBack ? R.drawable.ic_camera_front : R.drawable.ic_camera_rear);
    }

    /**
     * Switching applies cameraConfiguration, whose flash selector starts in auto, so the flash
     * mode and icon are reset to match. Zoom is reset and adjustViewContent runs again because the
     * new lens may support a different zoom range.
     */
    public void rotateCameraOnClick(View view) {
        activeCameraBack = !activeCameraBack;
        fotoapparat.switchTo(activeCameraBack ? LensPositionSelectorsKt.back() : LensPositionSelectorsKt.front(), cameraConfiguration);
        currentFlashMode = FLASH_AUTO;
        btnFlash.setImageResource(R.drawable.ic_flash_auto);
        scaleFactor = 1.0f;
        // If a slider listener exists and progress was above 0, this change calls
        // onProgressChanged and so updateZoom(0).
        seekBarZoom.setProgress(0);
        adjustViewContent();
    }

    /**
     * The rotate button is hidden when the device has no front-facing lens.
     */
    private void checkAvailableCameras() {
        boolean hasFrontCameras = fotoapparat.isAvailable(LensPositionSelectorsKt.front());
        btnRotateCamera.setVisibility(hasFrontCameras ? View.VISIBLE : View.GONE);
    }

    /**
     * Seek bar steps map one to one onto indices into the camera's zoom ratio list, from 0 up to
     * getMaxZoom. Each call replaces the previous slider listener, and the final updateZoom(0)
     * starts the new camera unzoomed.
     */
    private void setupZoom(Zoom.VariableZoom cameraZoom) {
        seekBarZoom.setMax(cameraZoom.getMaxZoom());
        this.cameraZoom = cameraZoom;
        layoutZoom.setVisibility(View.VISIBLE);
        seekBarZoom.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateZoom(progress);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        updateZoom(0);
    }

    /**
     * Fotoapparat takes zoom as a fraction of the maximum. For example, progress 15 of max 30
     * gives 0.5. The ratio at that index is in hundredths, so a value of 250 yields scaleFactor
     * 2.5 and the label "2.5 X".
     */
    private void updateZoom(int progress) {
        fotoapparat.setZoom(((float) progress) / seekBarZoom.getMax());
        scaleFactor = (float) cameraZoom.getZoomRatios().get(progress) / 100;
        tvZoomLevel.setText(String.format(Locale.getDefault(), "%.1f X", scaleFactor));
    }

    /**
     * Each tap applies the next flash mode to the running camera through updateConfiguration and
     * then changes the icon and the stored mode. A mode value outside the four constants matches
     * no case and changes nothing.
     */
    public void changeFlashModeOnClick(View view) {
        switch (currentFlashMode) {
            case FLASH_AUTO:
                fotoapparat.updateConfiguration(UpdateConfiguration.builder()
                        .flash(FlashSelectorsKt.on())
                        .build());
                btnFlash.setImageResource(R.drawable.ic_flash_on);
                currentFlashMode = FLASH_ON;
                break;
            case FLASH_ON:
                fotoapparat.updateConfiguration(UpdateConfiguration.builder()
                        .flash(FlashSelectorsKt.torch())
                        .build());
                btnFlash.setImageResource(R.drawable.ic_torch);
                currentFlashMode = FLASH_TORCH;
                break;
            case FLASH_TORCH:
                fotoapparat.updateConfiguration(UpdateConfiguration.builder()
                        .flash(FlashSelectorsKt.off())
                        .build());
                btnFlash.setImageResource(R.drawable.ic_flash_off);
                currentFlashMode = FLASH_OFF;
                break;
            case FLASH_OFF:
                fotoapparat.updateConfiguration(UpdateConfiguration.builder()
                        .flash(FlashSelectorsKt.autoFlash())
                        .build());
                btnFlash.setImageResource(R.drawable.ic_flash_auto);
                currentFlashMode = FLASH_AUTO;
                break;
        }
    }

    /**
     * The picture goes first to external storage as a temp file named with the current millisecond
     * time, and is then resized into another file. The loading view stays up until the save
     * callback finishes on either path.
     */
    public void capturePhotoOnClick(View view) {
        showLoading();
        final PhotoResult photoResult = fotoapparat.takePicture();
        final File file = new File(
                Environment.getExternalStorageDirectory(),
                "temp_" + (new Date()).getTime() + ".jpeg"
        );

        // Saving finishes asynchronously, and the views may be touched only on the UI thread, so
        // the handling is posted there.
        photoResult.saveToFile(file).whenDone(unit -> runOnUiThread(() -> {
            try {
                File cropped = ImageUtils.resizeImageFileToStandardSize(VehicleSidesCameraActivity.this, file);
                currentImageFilePath = cropped.getAbsolutePath();
                ivResult.setImageURI(Uri.fromFile(cropped));
                hideLoading();
                layoutCapture.setVisibility(View.GONE);
                layoutResult.setVisibility(View.VISIBLE);
                // Masks are cleared so the preview of the result has nothing drawn over it.
                // updateSideView sets them again for the next side or a retake.
                ivMaskLeft.setImageDrawable(null);
                ivMaskRight.setImageDrawable(null);
                ivMaskCenter.setImageDrawable(null);
                // The unresized temp file is removed only after the resized copy has been shown.
                file.delete();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(LOGGING_TAG, "Couldn't capture photo.");
                hideLoading();
                ivResult.setImageDrawable(null);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(LOGGING_TAG, "Couldn't capture photo.");
                hideLoading();
                ivResult.setImageDrawable(null);
            }
        }));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_sides_camera);
        try {
            damageReportPhotos = LoganSquare.parse(getIntent().getStringExtra(KEY_VEHICLE_PHOTOS), DamageReportPhotos.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (damageReportPhotos == null) {
            damageReportPhotos = new DamageReportPhotos();
        }
        isCommercial = getIntent().getBooleanExtra(KEY_IS_COMMERCIAL, false);
        // The caller may start at any side index, and it defaults to the first.
        currentVehicleSide = getIntent().getIntExtra(KEY_CURRENT_SIDE, 0);

        cameraView = findViewById(R.id.cameraView);
        focusView = findViewById(R.id.focusView);
        pinchToZoomView = findViewById(R.id.pinchToZoomView);
        btnRotateCamera = findViewById(R.id.btn_rotate_camera);
        btnFlash = findViewById(R.id.btn_flash);
        seekBarZoom = findViewById(R.id.zoomSeekBar);
        tvZoomLevel = findViewById(R.id.tv_zoom_level);
        layoutZoom = findViewById(R.id.layout_zoom);
        ivResult = findViewById(R.id.iv_result);
        layoutCapture = findViewById(R.id.layout_capture);
        layoutResult = findViewById(R.id.layout_result);
        layoutVehicleSide = findViewById(R.id.layout_vehicle_side);
        tvSideNumber = findViewById(R.id.tv_vehicle_side_number);
        tvSideName = findViewById(R.id.tv_vehicle_side_name);
        tvSideHelp = findViewById(R.id.tv_vehicle_side_help);
        ivSide = findViewById(R.id.iv_vehicle_side_icon);
        ivMaskLeft = findViewById(R.id.iv_vehicle_mask_left);
        ivMaskRight = findViewById(R.id.iv_vehicle_mask_right);
        ivMaskCenter = findViewById(R.id.iv_vehicle_mask_center);
        progressView = findViewById(R.id.layout_progress);

        // The zoom seek bar's indeterminate drawable is tinted white.
        seekBarZoom.getIndeterminateDrawable()
                .setColorFilter(ContextCompat.getColor(this,
                        android.R.color.white), PorterDuff.Mode.SRC_IN);

        // Without permission, the camera view is not made visible here and the camera is not
        // started. onRequestPermissionsResult does both when the grant arrives.
        hasCameraAndStoragePermissions = permissionsDelegate.hasCameraAndStoragePermissions();
        if (hasCameraAndStoragePermissions) {
            cameraView.setVisibility(View.VISIBLE);
        } else {
            permissionsDelegate.requestCameraAndStoragePermissions();
        }

        // The camera object must exist before checkAvailableCameras queries it. It is built even
        // without permission because onStart and the permission callback start it later.
        fotoapparat = createFotoapparat();
        checkAvailableCameras();
        updateSideView();
        gestureScale = new ScaleGestureDetector(this, this);
    }

    /**
     * Sets the 1-based number, icon, name and help text, and places exactly one mask while
     * clearing the other two, so no mask from a previous side lingers. Sides 0 and 2 use the left
     * mask, 1 and 3 the right, and 4 the centre. An index outside 0 to 4 updates only the number.
     */
    private void updateSideView() {
        tvSideNumber.setText(String.valueOf(currentVehicleSide + 1));
        switch (currentVehicleSide) {
            case 0:
                ivSide.setImageResource(isCommercial ? R.drawable.ic_car_front_left_utility_white : R.drawable.ic_car_front_left_white);
                tvSideName.setText(R.string.vehicle_side_front_left);
                tvSideHelp.setText(getText(R.string.vehicle_camera_help_front_left));
                ivMaskLeft.setImageResource(isCommercial ? R.drawable.ic_vehicle_mask_front_left_utility : R.drawable.ic_vehicle_mask_front_left);
                ivMaskRight.setImageDrawable(null);
                ivMaskCenter.setImageDrawable(null);
                break;
            case 1:
                ivSide.setImageResource(isCommercial ? R.drawable.ic_car_front_right_utility_white : R.drawable.ic_car_front_right_white);
                tvSideName.setText(R.string.vehicle_side_front_right);
                tvSideHelp.setText(getText(R.string.vehicle_camera_help_front_right));
                ivMaskRight.setImageResource(isCommercial ? R.drawable.ic_vehicle_mask_front_right_utility : R.drawable.ic_vehicle_mask_front_right);
                ivMaskLeft.setImageDrawable(null);
                ivMaskCenter.setImageDrawable(null);
                break;
            case 2:
                ivSide.setImageResource(isCommercial ? R.drawable.ic_car_rear_right_utility_white : R.drawable.ic_car_rear_right_white);
                tvSideName.setText(R.string.vehicle_side_back_right);
                tvSideHelp.setText(getText(R.string.vehicle_camera_help_back_right));
                ivMaskLeft.setImageResource(isCommercial ? R.drawable.ic_vehicle_mask_back_right_utility : R.drawable.ic_vehicle_mask_back_right);
                ivMaskRight.setImageDrawable(null);
                ivMaskCenter.setImageDrawable(null);
                break;
            case 3:
                ivSide.setImageResource(isCommercial ? R.drawable.ic_car_rear_left_utility_white : R.drawable.ic_car_rear_left_white);
                tvSideName.setText(R.string.vehicle_side_back_left);
                tvSideHelp.setText(getText(R.string.vehicle_camera_help_back_left));
                ivMaskRight.setImageResource(isCommercial ? R.drawable.ic_vehicle_mask_back_left_utility : R.drawable.ic_vehicle_mask_back_left);
                ivMaskLeft.setImageDrawable(null);
                ivMaskCenter.setImageDrawable(null);
                break;
            case 4:
                // Side 4 uses the utility drawables whatever isCommercial is.
                ivSide.setImageResource(R.drawable.ic_car_trunk_utility_white);
                tvSideName.setText(R.string.vehicle_side_trunk);
                tvSideHelp.setText(getText(R.string.vehicle_camera_help_trunk));
                ivMaskCenter.setImageResource(R.drawable.ic_vehicle_mask_trunk_utility);
                ivMaskRight.setImageDrawable(null);
                ivMaskLeft.setImageDrawable(null);
                break;
        }
    }

    /**
     * Preview frames are handed to this processor and discarded, because process does nothing.
     */
    public class SampleFrameProcessor implements FrameProcessor {
        private SampleFrameProcessor() {}

        @Override
        public void process(@NonNull Frame frame) {}
    }

    /**
     * The result is cancelled with no intent, so no photo paths reach the caller.
     */
    public void cancelOnClick(View view) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Files the current capture under the field for the side on screen, then advances.
     */
    public void usePhotoOnClick(View view) {
        switch (currentVehicleSide) {
            case 0:
                damageReportPhotos.setFrontLeftPhotoLocalFilePath(currentImageFilePath);
                break;
            case 1:
                damageReportPhotos.setFrontRightPhotoLocalFilePath(currentImageFilePath);
                break;
            case 2:
                damageReportPhotos.setBackRightPhotoLocalFilePath(currentImageFilePath);
                break;
            case 3:
                damageReportPhotos.setBackLeftPhotoLocalFilePath(currentImageFilePath);
                break;
            case 4:
                damageReportPhotos.setTrunkPhotoLocalFilePath(currentImageFilePath);
                break;
        }
        gotoNextSideOrFinish();
    }

    /**
     * Advances one side and recurses past any side whose path is already set, at most four steps.
     * For example, from side 0 with front right and back right already filled, it goes 0 to 1
     * (skipped) to 2 (skipped) to 3 and shows side 3. It finishes after side 3 unless isCommercial
     * is set, and after side 4 otherwise.
     */
    private void gotoNextSideOrFinish() {
        switch (currentVehicleSide) {
            case 0:
                currentVehicleSide = 1;
                if (damageReportPhotos.getFrontRightPhotoLocalFilePath() != null) {
                    gotoNextSideOrFinish();
                    return;
                }
                break;
            case 1:
                currentVehicleSide = 2;
                if (damageReportPhotos.getBackRightPhotoLocalFilePath() != null) {
                    gotoNextSideOrFinish();
                    return;
                }
                break;
            case 2:
                currentVehicleSide = 3;
                if (damageReportPhotos.getBackLeftPhotoLocalFilePath() != null) {
                    gotoNextSideOrFinish();
                    return;
                }
                break;
            case 3:
                if (!isCommercial) {
                    Intent intent = new Intent();
                    try {
                        // If serialization throws, RESULT_OK is still returned, but the intent
                        // carries no photos extra.
                        intent.putExtra(KEY_VEHICLE_PHOTOS, LoganSquare.serialize(damageReportPhotos));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                    return;
                }
                currentVehicleSide = 4;
                if (damageReportPhotos.getTrunkPhotoLocalFilePath() != null) {
                    gotoNextSideOrFinish();
                    return;
                }
                break;
            case 4:
                Intent intent = new Intent();
                try {
                    intent.putExtra(KEY_VEHICLE_PHOTOS, LoganSquare.serialize(damageReportPhotos));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                setResult(Activity.RESULT_OK, intent);
                finish();
                return;
        }
        // This runs only when a side is left to shoot. It restores that side's masks, which
        // capturePhotoOnClick cleared, and returns to the capture controls.
        updateSideView();
        layoutCapture.setVisibility(View.VISIBLE);
        layoutResult.setVisibility(View.GONE);
        // The side panel jumps right by the capture layout's width with zero duration, and when
        // that ends it slides back to 0 over 500 ms, so the new side's details slide in from the
        // right.
        int animationDistance = layoutCapture.getWidth();
        layoutVehicleSide.animate().translationX(animationDistance).setDuration(0).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                layoutVehicleSide.animate().translationX(0).setDuration(500);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
    }

    /**
     * Restores the masks cleared after capture and returns to the camera. currentImageFilePath
     * keeps the rejected shot until the next capture replaces it.
     */
    public void retakePhotoOnClick(View view) {
        updateSideView();
        layoutCapture.setVisibility(View.VISIBLE);
        layoutResult.setVisibility(View.GONE);
    }

    public void showLoading() {
        progressView.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        progressView.setVisibility(View.GONE);
    }

    /**
     * The first camera uses the back lens, the highest wide-ratio resolution for both photo and
     * preview, and a centre-cropped preview. Logs go to both logcat and a file, and camera errors
     * are shown as a long toast.
     */
    private Fotoapparat createFotoapparat() {
        return Fotoapparat.with(this)
                .into(cameraView)
                .focusView(focusView)
                .photoResolution(AspectRatioSelectorsKt.wideRatio(ResolutionSelectorsKt.highestResolution()))
                .previewResolution(AspectRatioSelectorsKt.wideRatio(ResolutionSelectorsKt.highestResolution()))
                .previewScaleType(ScaleType.CenterCrop)
                .lensPosition(LensPositionSelectorsKt.back())
                .frameProcessor(new SampleFrameProcessor())
                .logger(LoggersKt.loggers(
                        LoggersKt.logcat(),
                        LoggersKt.fileLogger(this)
                ))
                .cameraErrorCallback(e -> Toast.makeText(VehicleSidesCameraActivity.this, e.toString(), Toast.LENGTH_LONG).show())
                .build();
    }

    /**
     * onStart has already run without permission by the time the grant arrives, so the camera is
     * started and the zoom UI set up here. A denial changes nothing, and the camera stays stopped.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionsDelegate.resultGranted(requestCode, permissions, grantResults)) {
            hasCameraAndStoragePermissions = true;
            fotoapparat.start();
            cameraView.setVisibility(View.VISIBLE);
            adjustViewContent();
        }
    }

    /**
     * Start here and stop in onStop use the same flag, so every start is matched by a stop.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (hasCameraAndStoragePermissions) {
            fotoapparat.start();
            adjustViewContent();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (hasCameraAndStoragePermissions) {
            fotoapparat.stop();
        }
    }

    @Override
    public Bundle getTrackingBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("pageTopCategory", "DamageReport");
        bundle.putString("pageCategory", getIntent().getBooleanExtra(KEY_IS_START_FEEDBACK, false) ? "StartDamageReport" : "EndDamageReport");
        bundle.putString("screenName", "VehiclePhotosCamera");
        return bundle;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float scaleFactor = this.scaleFactor * detector.getScaleFactor();
        scaleFactor = Math.max(1f, Math.min((float) cameraZoom.getZoomRatios().get(cameraZoom.getMaxZoom()) / 100, scaleFactor));
        int precision = 100;
        // The multiplier 100 and precision together truncate, not round, to hundredths, so 1.659
        // becomes 1.65.
        scaleFactor = (int) (scaleFactor * 100) / (float) precision;
        // Changes smaller than 0.01 leave the factor equal, so the camera is not updated for them.
        if (scaleFactor != this.scaleFactor) {
            Log.i("OnScale", "Scale factor ****** " + this.scaleFactor);
            this.scaleFactor = scaleFactor;
            updateZoomFromGesture();
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }

    /**
     * Converts the factor back into hundredths and chooses the largest index before the first
     * ratio above it. For example, with ratios 100, 120, 140 and a factor of 1.3, the magnitude
     * 130 selects index 1. Index 0 stays selected even when its own ratio exceeds the magnitude.
     */
    private void updateZoomFromGesture() {
        float zoomMagnitude = scaleFactor * 100;
        int zoomIndex = 0;
        List<Integer> zoomRatioOptions = cameraZoom.getZoomRatios();
        // Stops before the first ratio above the requested magnitude, or at the last ratio
        for (int i = 1; i < zoomRatioOptions.size(); i++) {
            int nextZoomRatio = zoomRatioOptions.get(i);
            if (nextZoomRatio > zoomMagnitude) {
                break;
            }
            zoomIndex = i;
        }
        // Keeps the index within the seek bar's range before it is used as a fraction and as
        // progress.
        if (zoomIndex <= seekBarZoom.getMax()) {
            fotoapparat.setZoom(((float) zoomIndex) / seekBarZoom.getMax());
            // On a SeekBar, setProgress notifies onProgressChanged, which calls updateZoom. That
            // can replace scaleFactor with the chosen ratio, such as 1.2 rather than 1.3.
            seekBarZoom.setProgress(zoomIndex);
            // Shows scaleFactor as it stands after setProgress. If the progress did not change, no
            // callback fires and the gesture value remains, for example "1.3 X".
            tvZoomLevel.setText(String.format(Locale.getDefault(), "%.1f X", scaleFactor));
        }
    }
}
