package fr.pelderio.sop.vk;

import android.app.Application;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import fr.pelderio.sop.vk.internal.VirtualKeyInitProvider;
import fr.pelderio.sop.vk.internal.database.VirtualKeyDb;
import fr.pelderio.sop.vk.internal.kamereon.api.VirtualKeyApi;
import fr.pelderio.sop.vk.internal.kamereon.auth.KvkAuth;

import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import stubs.server.StubServer;

/** A phone whose app process starts the virtual-key SDK anew for each test, against the stubs/ VK server. */
public final class VkPhone {

    private VkPhone() {
    }

    /** A new app process: the SDK's singletons start over. */
    public static void setUp() {
        StubServer.start();
        VirtualKeyDb.sInstance = null;
        VirtualKeyApi.sInstance = null;
        KvkAuth.sInstance = null;
    }

    /** What the platform does with the SDK's manifest provider at process start (Robolectric does not). */
    public static void startSdk() {
        Robolectric.setupContentProvider(VirtualKeyInitProvider.class, "com.selvivan.glide.vk-init");
    }

    /**
     * WorkManager set up for the app as its initializer would at process start (the app's process
     * named as the default one: Robolectric leaves ApplicationInfo.processName unset).
     */
    public static void workManager(Application app) {
        Configuration configuration = new Configuration.Builder().setDefaultProcessName(app.getPackageName()).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
    }

    /** Runs on the SDK's database thread (Room refuses the main thread). */
    public static <T> T onSdkThread(Callable<T> call) throws Exception {
        return VirtualKeyManager.getInstance().mExecutor.submit(call).get();
    }

    /** The process ends: the SDK's database is closed. */
    public static void tearDown() throws Exception {
        onSdkThread(() -> {
            if (VirtualKeyDb.sInstance != null) {
                VirtualKeyDb.sInstance.close();
            }
            return null;
        });
    }
}
