/* Stand-in for Fotoapparat (see io.fotoapparat.Fotoapparat): where the camera's steps are logged. */
package io.fotoapparat.log;

public interface Logger {
    void log(String message);
}
