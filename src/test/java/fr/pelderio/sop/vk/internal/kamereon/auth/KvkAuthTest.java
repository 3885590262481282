package fr.pelderio.sop.vk.internal.kamereon.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.app.Application;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;

import stubs.server.StubServer;

/** The client-credentials token cache against the VK server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KvkAuthTest {

    @Test
    public void tokenIsCachedAndRenewedBeforeItExpires() throws IOException {
        StubServer.start();
        KvkAuth auth = new KvkAuth(KvkAuth.getRestInterface(ApplicationProvider.getApplicationContext()));
        auth.setCredential("glide-vk-client", "glide-vk-secret");

        TokenModel first = auth.getToken();
        assertEquals("Bearer", first.token_type);
        assertSame(first, auth.getToken());
        long expiration = auth.mTokenExpiration;
        assertEquals(3600_000L, expiration - System.currentTimeMillis(), 5_000L);

        // within the last 10 s a new token is fetched
        auth.mTokenExpiration = System.currentTimeMillis() + 9_000;
        TokenModel second = auth.getToken();
        assertNotEquals(first.access_token, second.access_token);

        auth.setCredential("glide-vk-client", "wrong");
        try {
            auth.getToken();
            fail("refused credentials gave a token");
        } catch (IOException expected) {
            assertEquals(null, auth.mToken);
        }
    }
}
