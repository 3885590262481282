package com.selvivan.glide.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.test.core.app.ApplicationProvider;

import com.selvivan.glide.R;
import com.selvivan.glide.Screens;
import com.selvivan.glide.models.SessionData;
import com.selvivan.glide.utils.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * The sign-in screen: the form rules, signing in, the forgotten password, discovering the app
 * without an account.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthentActivityTest {

    private final Context context = ApplicationProvider.getApplicationContext();
    private Activity screen;

    @Before
    public void setUp() throws Exception {
        AppSession.freshProcess();
        screen = Screens.open(new Intent().setClassName(context, AuthentActivity.class.getName()));
    }

    private void type(String email, String password) {
        ((EditText) screen.findViewById(R.id.account_email)).setText(email);
        ((EditText) screen.findViewById(R.id.account_password)).setText(password);
        screen.findViewById(R.id.account_button_valid).performClick();
    }

    @Test
    public void emptyOrMalformedEmailIsRefusedBeforeAnyRequest() {
        type("", "");
        assertEquals(context.getString(R.string.authen_empty_email) + "\n" + context.getString(R.string.authen_empty_password),
                Bookings.dialogShown());
        type("jane.doe", AppSession.JANE_PASSWORD);
        assertEquals(context.getString(R.string.authen_email_incorrect_pattern), Bookings.dialogShown());
        Screens.waitFor(() -> false, 500);
        assertTrue(Screens.startedIntents().isEmpty());
    }

    @Test
    public void wrongPasswordShowsTheServersError() {
        ShadowDialog.reset();
        type(AppSession.JANE, "Wrong-1234");
        assertTrue(Screens.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog), 10000));
        assertEquals(context.getString(R.string.user_application_unauthorized), Bookings.dialogShown()); // the 401 the server answers
        assertTrue(Screens.startedIntents().isEmpty());
    }

    @Test
    public void signInOpensHomeInANewTask() {
        type(AppSession.JANE, AppSession.JANE_PASSWORD);
        List<Intent> started = waitForStarted();
        Intent home = started.get(0);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                home.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertTrue(home.getBooleanExtra("isTutorialNeeded", false));
        assertNotNull(PreferenceHelper.getInstance().getToken());
        assertEquals(AppSession.JANE, PreferenceHelper.getInstance().getLastLogin());
    }

    @Test
    public void signInAskedByAnotherScreenReturnsToIt() {
        screen = Screens.open(new Intent().setClassName(context, AuthentActivity.class.getName())
                .putExtra(AuthentActivity.KEY_INTENT_EXTRA_CODE_LOGIN_AND_FALLBACK, true));
        type(AppSession.SAM, AppSession.SAM_PASSWORD);
        assertTrue(Screens.waitFor(screen::isFinishing, 10000));
        assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(screen).getResultCode());
        assertTrue(Screens.startedIntents().isEmpty());
    }

    @Test
    public void forgottenPasswordSendsAReset() {
        screen.findViewById(R.id.account_tv_forgot).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.account_password).getVisibility());
        assertEquals(context.getString(R.string.account_restore), ((Button) screen.findViewById(R.id.account_button_valid)).getText());
        ((EditText) screen.findViewById(R.id.account_email)).setText(AppSession.SAM);
        screen.findViewById(R.id.account_button_valid).performClick();
        assertTrue(Screens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
        assertEquals(context.getString(R.string.authen_forgot_password_confirm), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void discoverTheAppWithoutAnAccount() {
        // the Register/Discover buttons are never shown as written; their actions are there
        screen.findViewById(R.id.account_button_discover).performClick();
        Intent home = waitForStarted().get(0);
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("company-1", SessionData.getInstance().getCompany().getId());
        assertEquals("company-1", PreferenceHelper.getInstance().getLastConnectedUserCompanyId());
        assertEquals(null, SessionData.getInstance().getMember());
    }

    private static List<Intent> waitForStarted() {
        final List<Intent> started = new java.util.ArrayList<>();
        assertTrue(Screens.waitFor(() -> started.addAll(Screens.startedIntents()) || !started.isEmpty(), 10000));
        return started;
    }
}
