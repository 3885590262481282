package com.selvivan.glide.activities;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.selvivan.glide.Screens;
import com.selvivan.glide.models.SessionData;
import com.selvivan.glide.models.account.Member;
import com.selvivan.glide.network.ApiService;

import stubs.server.StubServer;

/**
 * What the start and home tests share: a fresh process against the stubs/ server, a member
 * signed in earlier.
 */
public final class AppSession {

    public static final String JANE = "jane.doe@example.com";
    public static final String JANE_PASSWORD = "Glide-2024";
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

    /** Signs in through ApiService, which stores the session as a sign-in on the login screen does; null when refused. */
    public static Member signIn(String login, String password) {
        Context context = ApplicationProvider.getApplicationContext();
        return Forms.answer(callback -> ApiService.getInstance(context).authenticate(login, password, callback));
    }
}
