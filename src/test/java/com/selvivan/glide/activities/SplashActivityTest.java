package com.selvivan.glide.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.selvivan.glide.Screens;
import com.selvivan.glide.models.SessionData;
import com.selvivan.glide.models.application.AppVersion;
import com.selvivan.glide.models.application.UpdateType;
import com.selvivan.glide.utils.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Opening the app: the version gate, the session kept from an earlier sign-in, and the booking a
 * notification points at.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private final Context context = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() throws Exception {
        AppSession.freshProcess();
    }

    /** Opens the app from the launcher (or with the extras of a notification) and returns what it started. */
    private List<Intent> open(Intent extras) {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName(context, SplashActivity.class.getName());
        if (extras != null) {
            intent.putExtras(extras);
        }
        Activity splash = Screens.open(intent);
        assertTrue(Screens.waitFor(splash::isFinishing, 10000));
        return Screens.startedIntents();
    }

    private static String screen(Intent intent) {
        return intent.getComponent().getShortClassName();
    }

    private void installedVersion(String versionName) throws Exception {
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = versionName;
    }

    @Test
    public void withoutSessionTheSignInScreenOpens() {
        List<Intent> started = open(null);
        assertEquals(1, started.size());
        assertEquals(".activities.AuthentActivity", screen(started.get(0)));
    }

    @Test
    public void storedSessionSignsInAgainAndOpensHome() {
        AppSession.signIn(AppSession.JANE, AppSession.JANE_PASSWORD);
        SessionData.getInstance().member = null; // a new process: only the stored session is left

        List<Intent> started = open(null);
        assertEquals(1, started.size());
        Intent home = started.get(0);
        assertEquals(".activities.MainActivity", screen(home));
        assertTrue(home.getBooleanExtra("isTutorialNeeded", false));
        assertTrue(home.getBooleanExtra("homeOpenedAfterLogin", false));
        assertEquals(AppSession.JANE, SessionData.getInstance().getMember().getLogin());
    }

    @Test
    public void sessionTheServerRefusesIsLoggedOut() {
        AppSession.signIn(AppSession.JANE, AppSession.JANE_PASSWORD);
        PreferenceHelper.getInstance().setPassword("changed-since");

        List<Intent> started = open(null);
        assertEquals(".activities.AuthentActivity", screen(started.get(0)));
        assertNull(PreferenceHelper.getInstance().getToken());
        assertNull(PreferenceHelper.getInstance().getMember());
        assertEquals(AppSession.JANE, PreferenceHelper.getInstance().getLastLogin());
        assertEquals("wrong login or password", ShadowToast.getTextOfLatestToast()); // the server's message
    }

    @Test
    public void notificationOpensItsBookingOverHome() {
        String memberId = AppSession.signIn(AppSession.JANE, AppSession.JANE_PASSWORD).getId();
        Intent notification = new Intent().putExtra("topic", "member_topic_" + memberId)
                .putExtra("isRemote", true).putExtra("type", "BOOKING").putExtra("bookingId", "booking-42");

        List<Intent> started = open(notification);
        assertEquals(2, started.size());
        assertEquals(".activities.MainActivity", screen(started.get(0)));
        assertEquals(".activities.MyBookingDetailsActivity", screen(started.get(1)));
        assertEquals("booking-42", SessionData.getInstance().getCurrentBooking().getId());

        // a notification for another member opens home only
        SessionData.getInstance().member = null;
        notification.putExtra("topic", "member_topic_someone-else");
        started = open(notification);
        assertEquals(1, started.size());
    }

    @Test
    public void versionGate() throws Exception {
        // below the minimum version: a mandatory update on top of the sign-in screen
        installedVersion("1.9.0");
        List<Intent> started = open(null);
        assertEquals(2, started.size());
        assertEquals(".activities.AuthentActivity", screen(started.get(0)));
        assertEquals(".activities.UpdateAppActivity", screen(started.get(1)));
        assertEquals(UpdateType.MANDATORY, ((AppVersion) started.get(1).getSerializableExtra("appVersion")).getUpdateType());

        // older than the latest version: recommended (the prompt's rules: UpdateAppActivityTest)
        installedVersion("2.3.0");
        started = open(null);
        assertEquals(UpdateType.RECOMMENDED, ((AppVersion) started.get(1).getSerializableExtra("appVersion")).getUpdateType());

        // the latest version: no prompt (withoutSessionTheSignInScreenOpens)
    }
}
