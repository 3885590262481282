package fr.pelderio.sop.vk.internal;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * Crash handler.
 * Catches exception and eventually store their traces.
 * Look for all exception, but report only VK lib exceptions.
 */
public class VirtualKeyCrashHandler implements Thread.UncaughtExceptionHandler {

    public static final String TAG = "vkcrash";
    public static final String FILE_NAME = "virtualkey_crash";
    /**
     * Process-wide instance. It is non-null only between register() and unregister(), and it
     * guards against registering twice.
     */
    public static VirtualKeyCrashHandler sInstance;

    public final Context mContext;
    /**
     * The default handler that was in place before register(). It may be null. It is always called
     * after this one so the app's usual crash handling still runs.
     */
    public final Thread.UncaughtExceptionHandler mLegacyExceptionHandler;

    public VirtualKeyCrashHandler(@NonNull Context context,
                                  @Nullable Thread.UncaughtExceptionHandler legacyExceptionHandler) {

        mContext = context;
        mLegacyExceptionHandler = legacyExceptionHandler;
    }

    /**
     * Check if a crash report exist.
     *
     * @param context Application context.
     * @return {@code true} if a crash report exists.
     */
    public static boolean hasCrashReport(@NonNull Context context) {
        File file = new File(context.getFilesDir(), FILE_NAME);
        return file.exists();
    }

    /**
     * Get the crash report ans erase it.
     *
     * @param context Application context.
     * @return Crash report, array of text lines.
     */
    @NonNull
    public static String[] getCrashReport(@NonNull Context context) {

        ArrayList<String> reports = new ArrayList<>();
        try (InputStreamReader isr = new InputStreamReader(context.openFileInput(FILE_NAME));
             BufferedReader bis = new BufferedReader(isr)) {
            String line = bis.readLine();
            while (line != null) {
                reports.add(line);
                line = bis.readLine();
            }
        } catch (IOException e) {
            Log.e(TAG, "Exception in crash handler:" + e);
        }
        // The file is deleted even when reading failed, so a report is returned at most once.
        // After an IOException, the lines read so far are returned, possibly none.
        context.deleteFile(FILE_NAME);
        return reports.toArray(new String[0]);
    }

    /**
     * Register the crash handler.
     * This is a LIB crash handler and will report only errors in the lib.
     * To be use in combination to another crash handler that will report
     * more exceptions.
     * @param context App context.
     */
    public static void register(@NonNull Context context) {
        // A second register() is a no-op, so the handler never chains to itself.
        if (sInstance == null) {
            Log.i(TAG, "Register VK handler exception, legacy one is still called by this new one");
            // The application context is kept because this handler outlives any single component.
            sInstance = new VirtualKeyCrashHandler(context.getApplicationContext(),
                    Thread.getDefaultUncaughtExceptionHandler());
            Thread.setDefaultUncaughtExceptionHandler(sInstance);
        }
    }

    /**
     * Unregistered the crash handler.
     */
    public static void unregister() {
        if (sInstance != null) {
            Log.i(TAG, "Unregister VK handler exception, legacy one is now the only one called");
            sInstance.selfUnregister();
            sInstance = null;
        }
    }

    private void selfUnregister() {
        // This restores the handler saved at register(). Any default set by others since then is
        // replaced.
        Thread.setDefaultUncaughtExceptionHandler(mLegacyExceptionHandler);
    }

    /**
     * Check if the crash should be report.
     * @param throwable Exception.
     * @return {@code true} if should be reported.
     */
    public static boolean shouldReportError(@NonNull Throwable throwable) {
        StackTraceElement[] stackTraceElements = throwable.getStackTrace();
        for (StackTraceElement e:stackTraceElements) {

            // Any frame in the lib package counts, even deep in the trace. Only this throwable's
            // own frames are checked, not those of its causes.
            if (e.getClassName().startsWith("fr.pelderio.sop.vk.")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void uncaughtException(@NonNull Thread thread, @NonNull Throwable throwable) {
        Log.e(TAG, "Process exception");
        if (shouldReportError(throwable)) {
            Log.e(TAG, "Exception is from us!");
            try {
                // MODE_APPEND lets several crashes pile up in one file until getCrashReport()
                // reads and deletes it.
                OutputStreamWriter streamWriter = new OutputStreamWriter(mContext.openFileOutput(FILE_NAME, Context.MODE_APPEND));
                PrintWriter printWriter = new PrintWriter(streamWriter, true);
                throwable.printStackTrace(printWriter);
                streamWriter.close();
            } catch (IOException e) {
                Log.e(TAG, "Exception in crash handler:" + e);
            }
        }
        // The previous handler is always called last, whether or not the trace was written, so the
        // file is complete before it runs.
        if (mLegacyExceptionHandler != null) {
            mLegacyExceptionHandler.uncaughtException(thread, throwable);
        }
    }
}
