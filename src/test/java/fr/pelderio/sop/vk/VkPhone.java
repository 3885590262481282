package fr.pelderio.sop.vk;

import fr.pelderio.sop.vk.internal.database.VirtualKeyDb;
import fr.pelderio.sop.vk.internal.kamereon.api.VirtualKeyApi;
import fr.pelderio.sop.vk.internal.kamereon.auth.KvkAuth;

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
