/* Stand-in for Fotoapparat (see io.fotoapparat.Fotoapparat): the camera could not be used. */
package io.fotoapparat.exception;

public class CameraException extends RuntimeException {
    public CameraException(String message) {
        super(message);
    }
}
