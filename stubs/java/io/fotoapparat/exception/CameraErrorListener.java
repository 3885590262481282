/* Stand-in for Fotoapparat (see io.fotoapparat.Fotoapparat): told on the main thread when the camera fails. */
package io.fotoapparat.exception;

public interface CameraErrorListener {
    void onError(CameraException e);
}
