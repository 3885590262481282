/*
 * Stand-in for Fotoapparat (see io.fotoapparat.Fotoapparat): the view the camera preview is drawn
 * into, a SurfaceView laid out to cover the view at the preview's aspect ratio, cropped
 * (ScaleType.CenterCrop).
 */
package io.fotoapparat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import io.fotoapparat.parameter.Resolution;

public class CameraView extends FrameLayout {
    private final SurfaceView surfaceView;
    private Resolution previewResolution;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        addView(surfaceView);
    }

    public SurfaceHolder getHolder() {
        return surfaceView.getHolder();
    }

    public void setPreviewResolution(Resolution previewResolution) {
        this.previewResolution = previewResolution;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        int previewWidth = width;
        int previewHeight = height;
        if (previewResolution != null && previewResolution.getArea() > 0 && width > 0 && height > 0) {
            // The camera's sizes are landscape; the screen shows them upright.
            float ratio = (float) previewResolution.height / previewResolution.width;
            boolean widthFirst = width / ratio >= height;
            previewWidth = widthFirst ? width : Math.round(height * ratio);
            previewHeight = widthFirst ? Math.round(width / ratio) : height;
        }
        int x = (width - previewWidth) / 2;
        int y = (height - previewHeight) / 2;
        surfaceView.layout(x, y, x + previewWidth, y + previewHeight);
    }
}
