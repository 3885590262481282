package com.selvivan.glide.activities;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.selvivan.glide.Screens;
import com.selvivan.glide.models.SessionData;
import com.selvivan.glide.models.account.Member;
import com.selvivan.glide.models.booking.Error;
import com.selvivan.glide.network.ApiService;

import org.robolectric.shadows.ShadowDialog;

import stubs.server.StubServer;

/**
 * What the start and home tests share: a fresh process against the stubs/ server, a member
 * signed in earlier, the text of the dialog on screen.
 */
final class AppSession {

    static final String JANE = "jane.doe@example.com";
    static final String JANE_PASSWORD = "Glide-2024";
    static final String SAM = "sam.lee@example.com";
    static final String SAM_PASSWORD = "Sam-Pass-77";

    private AppSession() {
    }

    /** The process starts again: providers created, nothing in memory, no screen started yet. */
    static void freshProcess() throws Exception {
        StubServer.start();
        Screens.createProviders();
        SessionData session = SessionData.getInstance();
        session.member = null;
        session.company = null;
        session.companyCustomFields = null;
        session.currentBooking = null;
        session.bookingToModify = null;
        session.inAppMessageOpened = false;
        session.getUpcomingBookings().clear();
        session.getPastBookings().clear();
        Screens.startedIntents();
    }

    /** Signs in through ApiService, which stores the session as a sign-in on the login screen does. */
    static Member signIn(String login, String password) {
        Context context = ApplicationProvider.getApplicationContext();
        final Member[] member = new Member[1];
        final boolean[] done = new boolean[1];
        ApiService.getInstance(context).authenticate(login, password, new ApiService.ApiResult<Member>() {
            @Override
            public void success(Member result) {
                member[0] = result;
                done[0] = true;
            }

            @Override
            public void error(Error error) {
                done[0] = true;
            }
        });
        assertTrue(Screens.waitFor(() -> done[0], 10000));
        return member[0];
    }

    /** The message of the dialog shown last. */
    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        return message.getText().toString();
    }
}
