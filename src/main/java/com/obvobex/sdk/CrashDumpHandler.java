package com.obvobex.sdk;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

/**
 * Installed by install() as the default handler; it forwards each crash to the handler that was
 * set before it.
 */
public class CrashDumpHandler implements Thread.UncaughtExceptionHandler {
    public static Thread.UncaughtExceptionHandler previousHandler;
    public static String appId;

    /**
     * appId is static, so each new handler replaces the value that getAppId returns for all
     * instances.
     */
    public CrashDumpHandler(Context context) {
        this.appId = MIBHelpers.getAppId(context);

        MIBLog.info("MIBUncaughtExceptionHandler", "Set uncaught exception handler");
    }

    public static String getAppId() {
        return appId;
    }

    /**
     * Checks whether the stack trace shows a known TA corruption.
     *
     * @param dump the stack trace text
     * @return true if the dump contains a known TA corruption marker
     */
    private boolean isTaCorruption(String dump) {
        ArrayList<String> badStuff = new ArrayList<>();
        badStuff.add("com.welrotec.inblue.taadmin.TaAdmin.notifyProgress");

        // Plain substring match, so a marker found anywhere in the dump counts, including in a
        // cause.
        for (String bad : badStuff) {
            if (dump.contains(bad)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        MIBLog.error("MIBUncaughtExceptionHandler", "App has crashed");

        String dump = null;
        final StringWriter sw = new StringWriter();

        try (final PrintWriter printWriter = new PrintWriter(sw)) {
            e.printStackTrace(printWriter);
            // Closing flushes the writer, so sw holds the whole trace before it is read.
            printWriter.close();
            dump = sw.toString();
            MIBLog.error("MIBUncaughtExceptionHandler", "Crashed: " + dump);
            this.handleDump(dump);
        } catch (Exception ex) {
            MIBLog.logException("MIBUncaughtExceptionHandler", "Cannot create printWriter", ex);
        }

        // The dump is handled first, because the previous handler may end the process.
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, e);
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Installs this handler as the default one, keeping the previous default handler.
     *
     * @param context context used to read the app id
     */
    public static void install(Context context) {
        // The old handler must be saved before the swap; otherwise this handler would pass crashes
        // to itself.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new CrashDumpHandler(context));
    }

    /**
     * Handles the dump: if it shows a TA corruption, the service is destroyed
     * and afterwards the TA is uninstalled for the app id.
     *
     * @param dump the stack trace text
     */
    private void handleDump(String dump) {

        final MIBTa ta = MIBTa.getInstance();

        if (isTaCorruption(dump)) {
            MIBLog.warn("MIBUncaughtExceptionHandler", "TA corruption detected in dump.");
            // The uninstall is passed as a callback, so destroyService decides when it runs.
            MIBManager.destroyService(new Runnable() {
                @Override
                public void run() {
                    ta.uninstallTa(getAppId());
                }
            });

        }
    }
}
