/* Stand-in for Fotoapparat (see io.fotoapparat.Fotoapparat): the loggers (logcat, a file, several at once). */
package io.fotoapparat.log;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public final class LoggersKt {

    private LoggersKt() {
    }

    public static Logger loggers(Logger... loggers) {
        return message -> {
            for (Logger logger : loggers) {
                logger.log(message);
            }
        };
    }

    public static Logger logcat() {
        return message -> Log.d("Fotoapparat", message);
    }

    /** Appends each message to fotoapparat.log in the app's external files folder. */
    public static Logger fileLogger(Context context) {
        File file = new File(context.getExternalFilesDir(null), "fotoapparat.log");
        return message -> {
            try (FileWriter writer = new FileWriter(file, true)) {
                writer.write(message + "\n");
            } catch (IOException e) {
                Log.w("Fotoapparat", "log file not written: " + e);
            }
        };
    }
}
