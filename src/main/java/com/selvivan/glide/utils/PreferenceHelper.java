/*
 * Keeps the app's login session and per-booking state in one private preferences store behind a
 * lazily created singleton. getInstance builds the instance and, once a context has been
 * remembered, opens the store through initialize. After that, every accessor reads through the
 * shared INSTANCE fields and writes through one editor. Model objects such as the member, the
 * booking in progress, feedback, damage reports, Bluetooth tokens and virtual keys are stored as
 * LoganSquare JSON strings, and flags are stored as booleans. When the booking in progress
 * switches to a different id, the previous booking's entries are cleared.
 */
package com.selvivan.glide.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.bluelinelabs.logansquare.LoganSquare;
import com.selvivan.glide.activities.AuthentActivity;
import com.selvivan.glide.models.SessionData;
import com.selvivan.glide.models.account.Member;
import com.selvivan.glide.models.booking.BluetoothToken;
import com.selvivan.glide.models.booking.Booking;
import com.selvivan.glide.models.booking.Feedback;
import com.selvivan.glide.models.booking.FeedbackReport;
import com.selvivan.glide.utils.notifications.NotificationsUtils;
import com.dalvirex.ble.vk.VKRight;

import fr.pelderio.sop.vk.VirtualKeyManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class PreferenceHelper {
    public static final String SHARED_PREFERENCES_NAME = "GlideSharedPreferences";
    public static final String AUTH_TOKEN_NAME = "GlideAuthToken";
    public static final String MEMBER_ID_NAME = "GlideMemberId";
    public static final String MEMBER_NAME = "GlideMember";
    public static final String BLUETOOTH_TOKEN = "BluetoothToken";
    public static final String PASSWORD = "password";
    /**
     * Keys ending in an underscore, and several others below, are prefixes with the booking id
     * appended, e.g. bookingId "42" gives "TutorialNeededFor_42", so each booking gets its own
     * entry.
     */
    public static final String TUTORIAL_NEEDED_NAME = "TutorialNeededFor_";
    public static final String LAST_LOGIN = "lastLogin";
    public static final String LAST_CONNECTED_USER_COMPANY_ID = "lastConnectedUserCompanyId";
    public static final String IN_APP_MESSAGE_OPENED = "InAppMessageOpened";
    public static final String KEY_DAMAGE_REPORTS = "DamageReports_";
    public static final String KEY_FEEDBACK = "Feedback_";
    public static final String LOCK_UNLOCK_FRAGMENT_SHOW_FIRST_TIME = "showFirstTime_";
    public static final String BOOKING_VEHICLE_UNLOCKED = "bookingVehicleUnlocked";
    public static final String BOOKING_CLOSED_WITH_BLE = "bookingClosedWithBLE";
    public static String MIB_INITIALIZED = "mibInitialized_";
    public static final String BOOKING_IN_PROGRESS = "BookingInProgress";
    public static final String VIRTUAL_KEY = "VIRTUAL_KEY_";

    /**
     * Created by getInstance on first use; every accessor goes through these INSTANCE fields
     * rather than this, so the store is shared by whoever holds the helper.
     */
    public static PreferenceHelper INSTANCE;
    /**
     * Held weakly so the helper does not keep the context alive; if it has been collected,
     * getInstance can no longer open the store by itself.
     */
    public static WeakReference<Context> staticContext;
    public ObscuredSharedPreferences sharedPreferences;
    /**
     * A single editor reused by every writer, so removals queued by one method are committed by
     * whichever apply call comes next.
     */
    public ObscuredSharedPreferences.Editor preferencesEditor;

    public static PreferenceHelper getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new PreferenceHelper();
        }

        // Opens the store lazily only when it is still missing and the remembered context is still
        // reachable; before any initialize call, staticContext is null and the store stays
        // unopened.
        if (INSTANCE.sharedPreferences == null && staticContext != null && staticContext.get() != null) {
            INSTANCE.initialize(staticContext.get());
        }

        return INSTANCE;
    }


    /**
     * Writes into INSTANCE rather than this, so INSTANCE must already exist, which holds when it
     * is reached through getInstance; it also remembers the context for later lazy reopening.
     */
    public void initialize(Context context) {
        staticContext = new WeakReference<>(context);
        INSTANCE.sharedPreferences = ObscuredSharedPreferences.getPrefs(context, SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        INSTANCE.preferencesEditor = INSTANCE.sharedPreferences.edit();
    }

    /**
     * Unlike most getters, this one and getLastConnectedUserCompanyId return null instead of
     * touching the store when it has not been opened.
     */
    public String getToken() {
        return INSTANCE.sharedPreferences != null ? INSTANCE.sharedPreferences.getString(AUTH_TOKEN_NAME, null) : null;
    }

    public void setToken(String value) {
        INSTANCE.preferencesEditor.putString(AUTH_TOKEN_NAME, value).apply();
    }

    public String getLastConnectedUserCompanyId() {
        return INSTANCE.sharedPreferences != null ? INSTANCE.sharedPreferences.getString(LAST_CONNECTED_USER_COMPANY_ID, null) : null;
    }

    public void setLastConnectedUserCompanyId(String value) {
        INSTANCE.preferencesEditor.putString(LAST_CONNECTED_USER_COMPANY_ID, value).apply();
    }

    public String getMemberId() {
        return INSTANCE.sharedPreferences.getString(MEMBER_ID_NAME, null);
    }

    public void setMemberId(String value) {
        INSTANCE.preferencesEditor.putString(MEMBER_ID_NAME, value).apply();
    }

    /**
     * A missing or empty entry and JSON that fails to parse both yield null, so callers see "no
     * member" in either case.
     */
    public Member getMember() {
        String memberValue = INSTANCE.sharedPreferences.getString(MEMBER_NAME, null);
        if (TextUtils.isEmpty(memberValue)) return null;

        try {
            return LoganSquare.parse(memberValue, Member.class);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Null removes the entry instead of storing a serialized null; a serialization failure leaves
     * the old value in place.
     */
    public void setMember(Member member) {
        try {
            if (member == null) {
                INSTANCE.preferencesEditor.remove(MEMBER_NAME).apply();
            } else {
                INSTANCE.preferencesEditor.putString(MEMBER_NAME, LoganSquare.serialize(member)).apply();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getPassword() {
        return INSTANCE.sharedPreferences.getString(PASSWORD, null);
    }

    public void setPassword(String value) {
        INSTANCE.preferencesEditor.putString(PASSWORD, value).apply();
    }

    /**
     * Defaults to true, so every booking needs the tutorial until setTutorialNeeded(false, id) is
     * stored for it.
     */
    public boolean isTutorialNeeded(String bookingId) {
        return INSTANCE.sharedPreferences.getBoolean(TUTORIAL_NEEDED_NAME + bookingId, true);
    }

    public void setTutorialNeeded(boolean value, String bookingId) {
        INSTANCE.preferencesEditor.putBoolean(TUTORIAL_NEEDED_NAME + bookingId, value).apply();
    }

    public String getLastLogin() {
        return INSTANCE.sharedPreferences.getString(LAST_LOGIN, null);
    }

    public void setLastLogin(String lastLogin) {
        INSTANCE.preferencesEditor.putString(LAST_LOGIN, lastLogin).apply();
    }

    /**
     * A one-way flag: nothing here resets it except removal of the whole store entry.
     */
    public void setInAppMessageOpened(String bookingId) {
        INSTANCE.preferencesEditor.putBoolean(IN_APP_MESSAGE_OPENED + bookingId, true).apply();
    }

    public boolean isInAppMessageOpened(String bookingId) {
        return INSTANCE.sharedPreferences.getBoolean(IN_APP_MESSAGE_OPENED + bookingId, false);
    }

    /**
     * Clears everything kept under this booking's id. The four removals are only queued on the
     * shared editor and are committed by the apply calls that follow.
     */
    private void removeBookingData(String bookingId) {
        INSTANCE.preferencesEditor.remove(BOOKING_CLOSED_WITH_BLE + bookingId);
        INSTANCE.preferencesEditor.remove(BOOKING_VEHICLE_UNLOCKED + bookingId);
        INSTANCE.preferencesEditor.remove(BLUETOOTH_TOKEN + bookingId);
        INSTANCE.preferencesEditor.remove(VIRTUAL_KEY + bookingId);

        // The removal above is not applied yet, so the stored key can still be read here
        VKRight virtualKeyRight = getVirtualKeyForBooking(bookingId);
        // The virtual key right is also deleted from VirtualKeyManager, not only from preferences,
        // when it has an id.
        if (virtualKeyRight != null && virtualKeyRight.getId() != null) {
            VirtualKeyManager.getInstance().deleteRight(virtualKeyRight.getId());
        }

        INSTANCE.preferencesEditor.remove(LOCK_UNLOCK_FRAGMENT_SHOW_FIRST_TIME + bookingId);
        // These two helpers call apply themselves, which also commits the removals queued earlier
        // in this method; the final apply covers whatever is still pending.
        removeFeedbacksForBooking(bookingId);
        removeDamageReportsForBooking(bookingId);
        INSTANCE.preferencesEditor.apply();
    }

    /**
     * Null means either no entry or unparsable JSON; an existing entry returns the whole stored
     * list.
     */
    public List<FeedbackReport> getDamageReportsForBooking(String bookingId) {
        String damageReportsJson = INSTANCE.sharedPreferences.getString(KEY_DAMAGE_REPORTS + bookingId, null);
        if (damageReportsJson != null) {
            try {
                return LoganSquare.parseList(damageReportsJson, FeedbackReport.class);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Overwrites the full list for the booking, so callers must pass every report they want kept,
     * not only new ones.
     */
    public void saveDamageReportsForBooking(String bookingId, List<FeedbackReport> feedbackReports) {
        try {
            INSTANCE.preferencesEditor.putString(KEY_DAMAGE_REPORTS + bookingId, LoganSquare.serialize(feedbackReports)).apply();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void removeDamageReportsForBooking(String bookingId) {
        INSTANCE.preferencesEditor.remove(KEY_DAMAGE_REPORTS + bookingId);
        INSTANCE.preferencesEditor.apply();
    }

    public void removeFeedbacksForBooking(String bookingId) {
        // Feedback keys have no separator, e.g. bookingId "42" gives "Feedback_START_BOOKING42"
        // and "Feedback_END_BOOKING42".
        String keyStart = KEY_FEEDBACK + "START_BOOKING" + bookingId;
        String keyEnd = KEY_FEEDBACK + "END_BOOKING" + bookingId;
        INSTANCE.preferencesEditor.remove(keyStart);
        INSTANCE.preferencesEditor.remove(keyEnd);
        INSTANCE.preferencesEditor.apply();
    }

    /**
     * Leaves the start feedback in place; used when the vehicle is unlocked again after an end
     * feedback was stored.
     */
    public void removeEndFeedbackForBooking(String bookingId) {
        String keyEnd = KEY_FEEDBACK + "END_BOOKING" + bookingId;
        INSTANCE.preferencesEditor.remove(keyEnd);
        INSTANCE.preferencesEditor.apply();
    }

    public void setFeedbackForBooking(String bookingId, Feedback feedback) {
        try {
            // The key takes the type from the feedback itself, so only types "START_BOOKING" and
            // "END_BOOKING" are found by the getters, removal methods and getUnsentFeedbacks. A
            // null feedback throws here and is swallowed by the broad catch.
            INSTANCE.preferencesEditor.putString(KEY_FEEDBACK + feedback.getType() + bookingId, LoganSquare.serialize(feedback)).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Feedback getFeedbackStartForBooking(String bookingId) {
        return getFeedbackForBooking(bookingId, "START_BOOKING");
    }

    public Feedback getFeedbackEndForBooking(String bookingId) {
        return getFeedbackForBooking(bookingId, "END_BOOKING");
    }

    public Feedback getFeedbackForBooking(String bookingId, String feedbackType) {
        String feedbackJson = INSTANCE.sharedPreferences.getString(KEY_FEEDBACK + feedbackType + bookingId, null);
        if (feedbackJson != null) {
            try {
                return LoganSquare.parse(feedbackJson, Feedback.class);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public ArrayList<Feedback> getUnsentFeedbacks() {
        ArrayList<Feedback> feedbacks = new ArrayList<>();

        // Scans every stored entry, since feedback keys carry arbitrary booking ids and cannot be
        // listed directly.
        for (Map.Entry<String, ?> entry : INSTANCE.sharedPreferences.getAll().entrySet()) {
            if (entry.getValue() instanceof String && (entry.getKey().startsWith(KEY_FEEDBACK + "START_BOOKING") || entry.getKey().startsWith(KEY_FEEDBACK + "END_BOOKING"))) {
                String feedbackJson = INSTANCE.sharedPreferences.getString(entry.getKey(), null);
                if (feedbackJson != null) {
                    try {
                        Feedback feedback = LoganSquare.parse(feedbackJson, Feedback.class);
                        // Keeps only feedback that is not sent and has fewer than five upload
                        // attempts, e.g. 4 attempts is returned while 5 is skipped for good;
                        // unparsable entries are skipped.
                        if (feedback != null && !feedback.isSent() && feedback.getUploadAttempts() < 5)
                            feedbacks.add(feedback);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return feedbacks;
    }

    /**
     * Keyed by the id of the booking currently stored as in progress, so it does nothing when none
     * is stored.
     */
    public void setMIBInitializedForBookingInProgress() {
        Booking booking = getBookingInProgress();
        if (booking != null) {
            INSTANCE.preferencesEditor.putBoolean(MIB_INITIALIZED + booking.getId(), true).apply();
        }
    }

    public boolean isMIBInitializedForBookingInProgress() {
        Booking booking = getBookingInProgress();
        if (booking != null) {
            return INSTANCE.sharedPreferences.getBoolean(MIB_INITIALIZED + booking.getId(), false);
        }
        return false;
    }

    public void setBookingVehicleUnlocked(boolean open, String bookingId) {
        // Unlocking again (open true) discards the stored end feedback, since it belongs to a
        // closing that is no longer current.
        INSTANCE.preferencesEditor.putBoolean(BOOKING_VEHICLE_UNLOCKED + bookingId, open).apply();
        if (open)
            removeEndFeedbackForBooking(bookingId);
    }

    public boolean isBookingVehicleUnlocked(String bookingId) {
        return INSTANCE.sharedPreferences.getBoolean(BOOKING_VEHICLE_UNLOCKED + bookingId, false);
    }

    public void setBookingClosedWithBLE(boolean open, String bookingId) {
        INSTANCE.preferencesEditor.putBoolean(BOOKING_CLOSED_WITH_BLE + bookingId, open).apply();
    }

    public boolean isBookingClosedWithBLE(String bookingId) {
        return INSTANCE.sharedPreferences.getBoolean(BOOKING_CLOSED_WITH_BLE + bookingId, false);
    }

    public Booking getBookingInProgress() {
        String bookingInProgress = INSTANCE.sharedPreferences.getString(BOOKING_IN_PROGRESS, null);

        if (bookingInProgress != null) {
            try {
                return LoganSquare.parse(bookingInProgress, Booking.class);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Null only removes the in-progress entry; the per-booking keys of that booking stay stored.
     */
    public void setBookingInProgress(Booking booking) {
        if (booking == null) {
            INSTANCE.preferencesEditor.remove(BOOKING_IN_PROGRESS).apply();
            return;
        }

        try {
            Booking previousBooking = getBookingInProgress();
            if (previousBooking != null) {
                // For the same booking id, Bluetooth start and end info missing from the new copy
                // is carried over from the stored one, e.g. a refreshed booking without
                // bluetoothInfoStart keeps the previous value.
                if (booking.getId().equals(previousBooking.getId())) {
                    if (booking.getBluetoothInfoStart() == null && previousBooking.getBluetoothInfoStart() != null)
                        booking.setBluetoothInfoStart(previousBooking.getBluetoothInfoStart());
                    if (booking.getBluetoothInfoEnd() == null && previousBooking.getBluetoothInfoEnd() != null)
                        booking.setBluetoothInfoEnd(previousBooking.getBluetoothInfoEnd());
                } else {
                    // A different id means the old booking is finished from this device's view, so
                    // its flags, tokens, virtual key, feedback and damage reports are cleared
                    // before the new one is stored.
                    removeBookingData(previousBooking.getId());
                }
            }
            INSTANCE.preferencesEditor.putString(BOOKING_IN_PROGRESS, LoganSquare.serialize(booking)).apply();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for a missing entry or unparsable JSON.
     */
    public VKRight getVirtualKeyForBooking(@NonNull String bookingId) {
        String virtualKeyJson = INSTANCE.sharedPreferences.getString(VIRTUAL_KEY + bookingId, null);

        if (virtualKeyJson != null) {
            try {
                return LoganSquare.parse(virtualKeyJson, VKRight.class);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public void setVirtualKeyForBooking(@NonNull String bookingId, VKRight virtualKeyRight) {
        if (virtualKeyRight == null) {
            // Null removes the stored key rather than writing an empty value; this does not touch
            // VirtualKeyManager.
            INSTANCE.preferencesEditor.remove(VIRTUAL_KEY + bookingId).apply();
            return;
        }

        try {
            INSTANCE.preferencesEditor.putString(VIRTUAL_KEY + bookingId, LoganSquare.serialize(virtualKeyRight)).apply();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null removes the token for that booking; a serialization failure leaves any previous token
     * unchanged.
     */
    public void setBluetoothTokenForBooking(BluetoothToken bluetoothToken, String bookingId) {
        try {
            if (bluetoothToken == null) {
                INSTANCE.preferencesEditor.remove(BLUETOOTH_TOKEN + bookingId).apply();
            } else {
                INSTANCE.preferencesEditor.putString(BLUETOOTH_TOKEN + bookingId, LoganSquare.serialize(bluetoothToken)).apply();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public BluetoothToken getBluetoothTokenForBooking(String bookingId) {
        String bluetoothToken = INSTANCE.sharedPreferences.getString(BLUETOOTH_TOKEN + bookingId, null);
        // An empty stored string is treated like a missing one and gives null without parsing.
        if (TextUtils.isEmpty(bluetoothToken)) return null;

        try {
            return LoganSquare.parse(bluetoothToken, BluetoothToken.class);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    public void logoutUser(final Context context) {
        // Read before anything is cleared and written back at the end, so the last company id
        // survives logout.
        String lastConnectedUserCompanyId = getLastConnectedUserCompanyId();

        SessionData.getInstance().setMember(null);
        SessionData.getInstance().setCompany(null);
        SessionData.getInstance().getUpcomingBookings().clear();
        SessionData.getInstance().getPastBookings().clear();
        SessionData.getInstance().setBookingToModify(null);

        setToken(null);
        // The member must be read before setMember(null) below so its id is still available for
        // unsubscribing from its notification topic.
        Member member = getMember();
        if (member != null && !TextUtils.isEmpty(member.getId())) {
            NotificationsUtils.unsubscribeFromMemberTopic(member.getId());
        }
        setMember(null);
        setMemberId(null);
        setPassword(null);
        // Only the in-progress entry is removed; bookings' per-id entries are left in the store.
        setBookingInProgress(null);
        setLastConnectedUserCompanyId(lastConnectedUserCompanyId);

        // With a null context, stored and session state is still cleared but no screen is started.
        if (context != null) {
            Intent mainIntent = new Intent(context, AuthentActivity.class);
            // makeRestartActivityTask starts AuthentActivity as the root of a fresh task, clearing
            // the activities stacked above it.
            context.startActivity(Intent.makeRestartActivityTask(mainIntent.getComponent()));
        }
    }
}
