/* Stand-in for Fotoapparat (see io.fotoapparat.Fotoapparat): a picture being taken, as JPEG bytes. */
package io.fotoapparat.result;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoResult {
    private final PendingResult<byte[]> jpeg;

    public PhotoResult(PendingResult<byte[]> jpeg) {
        this.jpeg = jpeg;
    }

    /** Writes the picture to the file once it is taken. */
    public PendingResult<Void> saveToFile(File file) {
        PendingResult<Void> saved = new PendingResult<>();
        jpeg.whenDone(bytes -> {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            } catch (IOException e) {
                Log.w("Fotoapparat", "picture not saved: " + e);
            }
            saved.complete(null);
        });
        return saved;
    }
}
