/*
 * Stand-in for Fotoapparat (see io.fotoapparat.Fotoapparat): how the preview fills its view. The
 * app asks for CenterCrop, the only one here: the preview covers the view, cropped (CameraView).
 */
package io.fotoapparat.parameter;

public enum ScaleType {
    CenterCrop
}
