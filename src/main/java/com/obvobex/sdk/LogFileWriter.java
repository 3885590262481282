/*
 * A lazily created singleton that appends timestamped entries to MIBLog.txt in the app's external
 * files directory. open must run before write, since write does nothing while no writer exists,
 * and close releases the file. Each entry is one line of time, level letter, tag and message,
 * optionally followed by a stack trace, and is flushed at once.
 */
package com.obvobex.sdk;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogFileWriter {

    public static LogFileWriter instance;

    public Context context;

    public PrintWriter writer;

    /**
     * Maps android.util.Log priorities 2 to 7 (VERBOSE to ASSERT) to their letters; any other
     * value is printed as its number, so 9 gives "9".
     */
    public static String levelLetter(int i) {
        if (i == 2) {
            return "V";
        }
        if (i == 3) {
            return "D";
        }
        if (i == 4) {
            return "I";
        }
        if (i == 5) {
            return "W";
        }
        if (i == 6) {
            return "E";
        }
        if (i == 7) {
            return "A";
        }
        return String.valueOf(i);
    }

    public static synchronized LogFileWriter getInstance() {
        if (instance == null) {
            instance = new LogFileWriter();
        }
        return instance;
    }

    public void open(Context context) {
        this.context = context;
        try {
            File externalFilesDir = this.context.getExternalFilesDir(null);
            if (externalFilesDir == null) {
                Log.e("MIBLogFile", "No external files dir defined");
                // Without external storage the writer keeps its previous value, so write still
                // does nothing if open never succeeded.
                return;
            }
            if (!externalFilesDir.exists()) {
                externalFilesDir.mkdir();
            }
            File file = new File(externalFilesDir.getPath() + File.separator + "MIBLog.txt");
            boolean append = true;
            // Start a new file once the current one exceeds 5 MB
            if (file.length() / 1048576 > 5) {
                StringBuilder sb2 = new StringBuilder();
                sb2.append("Log file size (");
                sb2.append(file.length());
                sb2.append(" Mo) is exceeding 5 Mo => clean it");
                Log.d("MIBLogFile", sb2.toString());
                // The size test divides by 1048576 as integers, so truncation starts only at 6
                // MiB: 5.9 MiB gives 5 and keeps appending, while 6 MiB gives 6. With append
                // false, the FileWriter empties the file.
                append = false;
            }
            this.writer = new PrintWriter(new BufferedWriter(new FileWriter(file, append)));
        } catch (Exception e) {
            StringBuilder sb4 = new StringBuilder();
            sb4.append("Cannot create MIBLog file: ");
            sb4.append(e.toString());
            Log.e("/MIB/MIBLogFile", sb4.toString(), e);
        }
    }

    public void close() {
        try {
            if (this.writer != null) {
                this.writer.close();
            }
        } catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            sb.append("cannot close MIBLog file: ");
            sb.append(e.toString());
            Log.e("/MIB/MIBLogFile", sb.toString(), e);
        }
    }

    public void write(int i, String str, Object obj, Throwable th) {
        if (this.writer != null) {
            // A new SimpleDateFormat per call avoids sharing one between threads, because that
            // class is not thread-safe.
            String format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.getDefault()).format(new Date());
            try {
                // For example, write(6, "Net", "down", null) prints the timestamp followed by
                // /E/Net/down.
                this.writer.printf("%s/%s/%s/%s\n", new Object[]{format, levelLetter(i), str, obj});
                if (th != null) {
                    th.printStackTrace(this.writer);
                }
                // Flushing after every entry puts it on disk even if close is never called.
                this.writer.flush();
            } catch (Exception e) {
                StringBuilder sb = new StringBuilder();
                sb.append("Error while writing into file: ");
                sb.append(e.toString());
                Log.e("/MIB/MIBLogFile", sb.toString());
            }
        }
    }
}
