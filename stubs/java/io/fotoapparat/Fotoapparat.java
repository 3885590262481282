/*
 * Stand-in for the Fotoapparat camera library (io.fotoapparat, not served by Maven Central): the
 * members VehicleSidesCameraActivity calls, over the device's camera (android.hardware.Camera).
 * Under Robolectric the camera is its shadow, which hands back an empty picture: the stand-in
 * then gives a plain grey frame of the picture size, so the capture flow runs.
 */
package io.fotoapparat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import io.fotoapparat.capability.Capabilities;
import io.fotoapparat.configuration.CameraConfiguration;
import io.fotoapparat.configuration.UpdateConfiguration;
import io.fotoapparat.exception.CameraErrorListener;
import io.fotoapparat.exception.CameraException;
import io.fotoapparat.log.Logger;
import io.fotoapparat.parameter.Resolution;
import io.fotoapparat.parameter.ScaleType;
import io.fotoapparat.parameter.Zoom;
import io.fotoapparat.preview.Frame;
import io.fotoapparat.preview.FrameProcessor;
import io.fotoapparat.result.PendingResult;
import io.fotoapparat.result.PhotoResult;
import io.fotoapparat.selector.Selector;
import io.fotoapparat.view.CameraView;
import io.fotoapparat.view.FocusView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class Fotoapparat {

    private CameraView cameraView;
    private FocusView focusView;
    private Selector<Integer> lensPosition;
    private CameraConfiguration configuration;
    private Logger logger = message -> { };
    private CameraErrorListener errorListener = e -> { };
    private Camera camera;

    private Fotoapparat() {
    }

    public static Builder with(Context context) {
        return new Builder();
    }

    /** Opens the camera of the selected lens, applies the configuration and starts the preview. */
    public void start() {
        logger.log("start");
        try {
            int id = cameraId(lensPosition.select(lensPositions()));
            if (id < 0) {
                throw new CameraException("no camera at the selected lens position");
            }
            camera = Camera.open(id);
            apply(configuration);
            Camera.Size previewSize = camera.getParameters().getPreviewSize();
            if (previewSize != null) {
                cameraView.setPreviewResolution(new Resolution(previewSize.width, previewSize.height));
            }
            camera.setPreviewDisplay(cameraView.getHolder());
            FrameProcessor frameProcessor = configuration.frameProcessor;
            if (frameProcessor != null) {
                camera.setPreviewCallback((data, c) -> {
                    Camera.Size size = c.getParameters().getPreviewSize();
                    frameProcessor.process(new Frame(new Resolution(size.width, size.height), data, 0));
                });
            }
            camera.startPreview();
            if (focusView != null) {
                focusView.setFocusRequest(() -> {
                    if (camera != null) {
                        camera.autoFocus((success, c) -> logger.log("focused: " + success));
                    }
                });
            }
        } catch (Exception e) {
            logger.log("start failed: " + e);
            camera = null;
            CameraException error = e instanceof CameraException ? (CameraException) e : new CameraException(e.toString());
            new Handler(Looper.getMainLooper()).post(() -> errorListener.onError(error));
        }
    }

    public void stop() {
        logger.log("stop");
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (focusView != null) {
            focusView.setFocusRequest(null);
        }
    }

    public boolean isAvailable(Selector<Integer> lensPosition) {
        return lensPosition.select(lensPositions()) != null;
    }

    /** Restarts on the other lens with the given configuration. */
    public void switchTo(Selector<Integer> lensPosition, CameraConfiguration configuration) {
        boolean started = camera != null;
        stop();
        this.lensPosition = lensPosition;
        this.configuration = configuration;
        if (started) {
            start();
        }
    }

    /** The zoom of the open camera; null when no camera could be opened. */
    public PendingResult<Capabilities> getCapabilities() {
        PendingResult<Capabilities> result = new PendingResult<>();
        if (camera == null) {
            result.complete(null);
        } else {
            Camera.Parameters parameters = camera.getParameters();
            result.complete(new Capabilities(parameters.isZoomSupported()
                    ? new Zoom.VariableZoom(parameters.getMaxZoom(), parameters.getZoomRatios())
                    : Zoom.FixedZoom.INSTANCE));
        }
        return result;
    }

    /** level from 0 (no zoom) to 1 (the camera's largest zoom). */
    public void setZoom(float level) {
        if (camera != null && camera.getParameters().isZoomSupported()) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setZoom(Math.round(level * parameters.getMaxZoom()));
            camera.setParameters(parameters);
        }
    }

    public void updateConfiguration(UpdateConfiguration update) {
        configuration = configuration.updatedWith(update);
        if (camera != null) {
            apply(configuration);
        }
    }

    /** Takes a JPEG picture, then resumes the preview. */
    public PhotoResult takePicture() {
        logger.log("takePicture");
        PendingResult<byte[]> jpeg = new PendingResult<>();
        if (camera == null) {
            errorListener.onError(new CameraException("the camera is not started"));
        } else {
            camera.takePicture(null, null, (data, c) -> {
                jpeg.complete(data != null && data.length > 0 ? data : blankPicture(c.getParameters().getPictureSize()));
                c.startPreview();
            });
        }
        return new PhotoResult(jpeg);
    }

    /** What a camera that hands back no image (Robolectric's) gives instead: a grey frame. */
    private static byte[] blankPicture(Camera.Size size) {
        int width = size != null && size.width > 0 ? size.width : 640;
        int height = size != null && size.height > 0 ? size.height : 360;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private void apply(CameraConfiguration c) {
        try {
            Camera.Parameters p = camera.getParameters();
            String flash = pick(c.flash, p.getSupportedFlashModes());
            if (flash != null) p.setFlashMode(flash);
            String focus = pick(c.focusMode, p.getSupportedFocusModes());
            if (focus != null) p.setFocusMode(focus);
            Resolution photo = pick(c.photoResolution, resolutions(p.getSupportedPictureSizes()));
            if (photo != null) p.setPictureSize(photo.width, photo.height);
            Resolution preview = pick(c.previewResolution, resolutions(p.getSupportedPreviewSizes()));
            if (preview != null) p.setPreviewSize(preview.width, preview.height);
            int[] fps = pick(c.previewFpsRange, p.getSupportedPreviewFpsRange());
            if (fps != null) p.setPreviewFpsRange(fps[0], fps[1]);
            List<Integer> isoValues = new ArrayList<>();
            for (String value : String.valueOf(p.get("iso-values")).split(",")) {
                if (value.trim().matches("\\d+")) isoValues.add(Integer.valueOf(value.trim()));
            }
            Integer iso = pick(c.sensorSensitivity, isoValues);
            if (iso != null) p.set("iso", iso);
            camera.setParameters(p);
        } catch (RuntimeException e) {
            logger.log("configuration not applied: " + e);
        }
    }

    private static <T> T pick(Selector<T> selector, List<T> available) {
        return selector == null || available == null || available.isEmpty() ? null : selector.select(available);
    }

    private static List<Resolution> resolutions(List<Camera.Size> sizes) {
        List<Resolution> list = new ArrayList<>();
        if (sizes != null) {
            for (Camera.Size size : sizes) list.add(new Resolution(size.width, size.height));
        }
        return list;
    }

    private static List<Integer> lensPositions() {
        List<Integer> positions = new ArrayList<>();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(id, info);
            positions.add(info.facing);
        }
        return positions;
    }

    private static int cameraId(Integer facing) {
        List<Integer> positions = lensPositions();
        return facing == null ? -1 : positions.indexOf(facing);
    }

    public static class Builder {
        private final Fotoapparat fotoapparat = new Fotoapparat();
        private final CameraConfiguration.Builder configuration = CameraConfiguration.builder();

        public Builder into(CameraView cameraView) {
            fotoapparat.cameraView = cameraView;
            return this;
        }

        public Builder focusView(FocusView focusView) {
            fotoapparat.focusView = focusView;
            return this;
        }

        public Builder photoResolution(Selector<Resolution> selector) {
            configuration.photoResolution(selector);
            return this;
        }

        public Builder previewResolution(Selector<Resolution> selector) {
            configuration.previewResolution(selector);
            return this;
        }

        /** CenterCrop, the only scale type, is how CameraView lays the preview out. */
        public Builder previewScaleType(ScaleType scaleType) {
            return this;
        }

        public Builder lensPosition(Selector<Integer> selector) {
            fotoapparat.lensPosition = selector;
            return this;
        }

        public Builder frameProcessor(FrameProcessor frameProcessor) {
            configuration.frameProcessor(frameProcessor);
            return this;
        }

        public Builder logger(Logger logger) {
            fotoapparat.logger = logger;
            return this;
        }

        public Builder cameraErrorCallback(CameraErrorListener listener) {
            fotoapparat.errorListener = listener;
            return this;
        }

        public Fotoapparat build() {
            fotoapparat.configuration = configuration.build();
            return fotoapparat;
        }
    }
}
