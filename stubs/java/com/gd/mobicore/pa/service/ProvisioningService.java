/*
 * Stand-in: the Trustonic TEE behind its Root PA provisioning service (the Android service the
 * TEE agent binds by this name). The TEE holds a 16-byte SUID and the trusted applications that
 * TSM commands installed. Command format (shared with the TSM stand-in): command id (int, little
 * endian: 1 install, 2 delete, 3 update) || length of the whole command (int, little endian, as
 * FlaggedBuffer writes it) || TA uuid (16); each answer is the command id || status (4 bytes big
 * endian, 0 = done, 1 = refused).
 * Under Robolectric, register onBind's binder for this component with
 * ShadowApplication.setComponentNameAndServiceForBindService.
 */
package com.gd.mobicore.pa.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.client.secure.rootpa.data.FlaggedBuffer;
import com.client.secure.rootpa.data.SessionResult;
import com.client.secure.rootpa.data.Suid;
import com.rootpa.service.remote.api.RootPaService;
import com.rootpa.service.remote.api.VersionInfo;
import com.tee.client.se.model.SeResponse;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ProvisioningService extends Service {

    public static final ComponentName COMPONENT =
            new ComponentName("com.gd.mobicore.pa", "com.gd.mobicore.pa.service.ProvisioningService");

    public static final int BUSY = 7;

    private final Tee tee = new Tee();

    @Override
    public IBinder onBind(Intent intent) {
        return tee;
    }

    /** The TEE as the Root PA exposes it. */
    public static final class Tee extends RootPaService.Stub {

        private final byte[] suid = new byte[Suid.SUID_LENGTH];
        private final Set<String> trustedApps = new HashSet<>();
        private int lockOwner = -1;

        public Tee() {
            new SecureRandom().nextBytes(suid);
        }

        @Override
        public SessionResult getSuid(Suid out) {
            out.setSuid(suid);
            return new SessionResult(SessionResult.OK);
        }

        @Override
        public SessionResult getDeviceId(Suid out) {
            return getSuid(out);
        }

        @Override
        public SessionResult getVersion(VersionInfo version) {
            version.getBundle().putInt("CMP", 3);
            version.getBundle().putInt("MCI", 1);
            version.getBundle().putInt("SO", 2);
            return new SessionResult(SessionResult.OK);
        }

        @Override
        public synchronized SessionResult executeCommands(int uid, List commands, List responses) {
            if (lockOwner != -1 && lockOwner != uid) {
                return new SessionResult(BUSY);
            }
            lockOwner = uid;
            for (Object command : commands) {
                byte[] data = ((FlaggedBuffer) command).getData();
                int op = 0;
                boolean done = false;
                if (data != null && data.length == 24) {
                    ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                    op = in.getInt();
                    String ta = Arrays.toString(Arrays.copyOfRange(data, 8, 24));
                    if (in.getInt() == data.length) {
                        if (op == 1) {
                            trustedApps.add(ta);
                            done = true;
                        } else if (op == 2) {
                            done = trustedApps.remove(ta);
                        } else if (op == 3) {
                            done = trustedApps.contains(ta);
                        }
                    }
                }
                responses.add(new SeResponse(ByteBuffer.allocate(8).putInt(op).putInt(done ? 0 : 1).array()));
            }
            return new SessionResult(SessionResult.OK);
        }

        @Override
        public synchronized SessionResult releaseLock(int uid) {
            if (lockOwner == uid) {
                lockOwner = -1;
            }
            return new SessionResult(SessionResult.OK);
        }

        /** Whether the TEE holds the trusted application with this uuid. */
        public synchronized boolean hasTrustedApp(byte[] uuid) {
            return trustedApps.contains(Arrays.toString(uuid));
        }
    }
}
