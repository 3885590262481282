package com.selvivan.glide.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import androidx.test.core.app.ApplicationProvider;

import com.selvivan.glide.Screens;
import com.selvivan.glide.activities.AppSession;
import com.selvivan.glide.models.booking.Error;
import com.selvivan.glide.models.booking.Feedback;
import com.selvivan.glide.models.booking.FeedbackReport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import stubs.server.StubServer;

/**
 * The upload rules of stored reports against the stubs/ backend: at most five tries, what went up
 * is kept for the next try, a sent report is not sent again, a failed start report holds back the
 * end report.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FeedbackManagerTest {

    private final Application app = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() {
        StubServer.start();
        PreferenceHelper.getInstance().initialize(app);
        AppSession.signIn(AppSession.JANE, AppSession.JANE_PASSWORD);
    }

    /** A report as the screens store it: a damage with its photo still on the phone. */
    private Feedback feedback(String type, String bookingId, String comment) throws IOException {
        File photo = new File(app.getCacheDir(), comment.hashCode() + ".jpeg");
        Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        FeedbackReport damage = new FeedbackReport();
        damage.setArea("HOOD");
        damage.setType("DENT");
        damage.setComment(comment);
        damage.setLocalFilePath(photo.getAbsolutePath());
        Feedback feedback = new Feedback();
        feedback.setType(type);
        feedback.setBookingId(bookingId);
        feedback.setVehicleId("vehicle-2");
        feedback.addOrUpdateReport(damage);
        PreferenceHelper.getInstance().setFeedbackForBooking(bookingId, feedback);
        return feedback;
    }

    /** What home does on each resume; the outcome of the last feedback tried. */
    private static Object sendAllUnsent() {
        Object[] outcome = new Object[1];
        FeedbackManager.sendAllUnsentFeedbacks(ApplicationProvider.getApplicationContext(), listener(outcome));
        assertTrue(Screens.waitFor(() -> outcome[0] != null, 15000));
        return outcome[0];
    }

    private static FeedbackManager.FeedbackUploadCompletionListener listener(Object[] outcome) {
        return new FeedbackManager.FeedbackUploadCompletionListener() {
            @Override
            public void onSuccess() {
                outcome[0] = "sent";
            }

            @Override
            public void onFailure(Error error) {
                outcome[0] = error == null ? "no network" : error;
            }
        };
    }

    private static Feedback stored(String type, String bookingId) {
        return PreferenceHelper.getInstance().getFeedbackForBooking(bookingId, type);
    }

    @Test
    public void unsentReportsAreTriedAtMostFiveTimesKeepingWhatWentUpAndSentOnesAreNotSentAgain() throws Exception {
        Feedback refused = feedback("START_BOOKING", "booking-404", "Hood dented");
        refused.setUploadAttempts(3);
        PreferenceHelper.getInstance().setFeedbackForBooking("booking-404", refused);
        feedback("END_BOOKING", "booking-1", "Hood dented again");

        sendAllUnsent();
        Feedback afterOne = stored("START_BOOKING", "booking-404");
        assertEquals(4, afterOne.getUploadAttempts());
        assertFalse(afterOne.isSent());
        // the photo went up before the backend refused the report: its file id is kept, not its local copy
        assertNull(afterOne.getReports().get(0).getLocalFilePath());
        assertFalse(afterOne.needsUpload());
        Feedback accepted = stored("END_BOOKING", "booking-1");
        assertTrue(accepted.isSent());
        assertEquals(1, accepted.getUploadAttempts());

        sendAllUnsent();
        assertEquals(5, stored("START_BOOKING", "booking-404").getUploadAttempts());
        assertEquals(1, stored("END_BOOKING", "booking-1").getUploadAttempts());
        assertTrue(PreferenceHelper.getInstance().getUnsentFeedbacks().isEmpty());

        assertEquals("sent", sendAllUnsent());
        assertEquals(5, stored("START_BOOKING", "booking-404").getUploadAttempts());
    }

    @Test
    public void aStartReportTheBackendRefusesHoldsBackTheEndReport() throws Exception {
        Feedback start = feedback("START_BOOKING", "booking-1", "Mirror cracked");
        start.getReports().get(0).setLocalFilePath(null);
        start.getReports().get(0).setFileId("F-never-uploaded");
        PreferenceHelper.getInstance().setFeedbackForBooking("booking-1", start);
        feedback("END_BOOKING", "booking-1", "Mirror cracked more");

        Object[] outcome = new Object[1];
        FeedbackManager.sendFeedbacksForBooking(app, "booking-1", listener(outcome));
        assertTrue(Screens.waitFor(() -> outcome[0] != null, 15000));
        assertEquals("report.file.not.found", ((Error) outcome[0]).getErrorCode());
        assertEquals(1, stored("START_BOOKING", "booking-1").getUploadAttempts());
        Feedback end = stored("END_BOOKING", "booking-1");
        assertNotNull(end);
        assertEquals(0, end.getUploadAttempts());
        assertTrue(end.needsUpload());
    }
}
