package com.selvivan.glide.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.core.app.ApplicationProvider;

import com.bluelinelabs.logansquare.LoganSquare;
import com.iarcuschin.simpleratingbar.SimpleRatingBar;
import com.selvivan.glide.R;
import com.selvivan.glide.Screens;
import com.selvivan.glide.models.booking.Booking;
import com.selvivan.glide.models.booking.DamageReportPhotos;
import com.selvivan.glide.models.booking.Feedback;
import com.selvivan.glide.models.booking.FeedbackReport;
import com.selvivan.glide.models.booking.UsageType;
import com.selvivan.glide.network.ApiService;
import com.selvivan.glide.utils.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import stubs.box.BleBox;

/**
 * The start and end reports of a car and the report of a scooter, from the screens the booking's
 * start or finish opens, against the stubs/ backend: cleanliness, the sides' photos through the
 * camera (Robolectric's camera shadow under the Fotoapparat stand-in), the known damages, new
 * damages with their photos (the camera app's answer), the upload at once or on the next home
 * resume.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // ImageView.setImageURI decodes the photo files
@Config(qualifiers = "w411dp-h891dp") // a phone's screen: the lists show all their rows
public class DamageReportsJourneyTest {

    private final Application app = ApplicationProvider.getApplicationContext();
    private ApiService api;

    @Before
    public void setUp() throws Exception {
        ShadowChoreographer.setPaused(true); // frames follow the clock (progress bars animate)
        AppSession.freshProcess();
        api = ApiService.getInstance(app);
        AppSession.signIn(AppSession.JANE, AppSession.JANE_PASSWORD);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
    }

    // ------------------------------------------------------------------ the backend

    /** A booking of the vehicle, booked and started as the search and details screens do. */
    private Booking startedBooking(String vehicleId) {
        Booking booked = Bookings.book(vehicleId, UsageType.BUSINESS, 3);
        return Bookings.api((ApiService.ApiResult<Booking> cb) -> api.startBooking(booked.getId(), null, cb));
    }

    /** The screen the booking's details screen opens for its report, with the same extras. */
    private static Intent reportIntent(Booking booking, Class<?> screen, String type) {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), screen)
                .putExtra("bookingId", booking.getId()).putExtra("vehicleId", booking.getVehicle().getId())
                .putExtra("feedbackType", type);
        if (screen == DamageReportsActivity.class) {
            intent.putExtra("requiresVehiclePhotos", booking.getAllowedActions().isDamageReportPhotos())
                    .putExtra("isVehicleCommercial", booking.getVehicle().isCommercial());
        }
        return intent;
    }

    // ------------------------------------------------------------------ what a user does on screen

    /** Where the user looks: the dialog on top, else the screen's top fragment, else the screen. */
    private static View shown(Activity screen) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        List<Fragment> fragments = ((FragmentActivity) screen).getSupportFragmentManager().getFragments();
        return fragments.isEmpty() ? screen.getWindow().getDecorView() : top((FragmentActivity) screen).getView();
    }

    /** Taps what shows the text (the row or button holding it). */
    private void tap(Activity screen, String text) {
        assertTrue("no \"" + text + "\" on screen", Screens.waitFor(() -> Bookings.withText(shown(screen), text) != null, 3000));
        click(screen, text);
        idle();
        ((FragmentActivity) screen).getSupportFragmentManager().executePendingTransactions();
    }

    /** Taps what shows the text, giving the screen no time to answer. */
    private static void click(Activity screen, String text) {
        View view = Bookings.withText(shown(screen), text);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private void tap(Activity screen, int text) {
        tap(screen, app.getString(text));
    }

    /** Lets the screen answer and draw its next frame. */
    private static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
    }

    private static void type(Activity screen, int field, String text) {
        ((EditText) shown(screen).findViewById(field)).setText(text);
    }

    /** The texts the user sees on top (dialog, top fragment or screen). */
    private static List<String> texts(Activity screen) {
        List<String> texts = new ArrayList<>();
        collect(shown(screen), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static Fragment top(FragmentActivity screen) {
        screen.getSupportFragmentManager().executePendingTransactions();
        List<Fragment> fragments = screen.getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }

    /** Picks an item of the dialog's single-choice list (area or type). */
    private static void choose(int position) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    private boolean dialogShows(int text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && Bookings.withText(dialog.getWindow().getDecorView(), app.getString(text)) != null;
    }

    /** Closes the message on top (OK). */
    private static void dismiss() {
        ShadowDialog.getLatestDialog().dismiss();
        idle();
    }

    /** The screen went on to another one for a result: it is stopped until it comes back. */
    private static Intent leftFor(ActivityController<?> screen) {
        Intent intent = shadowOf(screen.get()).peekNextStartedActivityForResult().intent;
        screen.pause().stop();
        return intent;
    }

    /** Back on the screen, which gets the answer of the one it left for. */
    private static void cameBack(ActivityController<?> screen, Intent request, int resultCode, Intent data) {
        shadowOf(screen.get()).getNextStartedActivityForResult();
        screen.restart();
        shadowOf(screen.get()).receiveResult(request, resultCode, data);
        screen.resume().visible();
    }

    /** The camera app: it saves a picture where it is asked to, and answers OK. */
    private void cameraApp(ActivityController<?> screen) throws Exception {
        Intent request = leftFor(screen);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.getAction());
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff3366cc);
        try (OutputStream out = app.getContentResolver().openOutputStream(request.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            picture.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        cameBack(screen, request, Activity.RESULT_OK, new Intent());
    }

    /** From the sides' photos screen: the safety warning, then one photo per side in the camera. */
    private void photographSides(ActivityController<DamageReportsActivity> reports, int sides) {
        tap(reports.get(), R.string.vehicle_photos_take);
        assertTrue(dialogShows(R.string.vehicle_photos_safety_warning));
        tap(reports.get(), R.string.understood);
        Intent request = leftFor(reports);
        ActivityController<VehicleSidesCameraActivity> camera = Robolectric.buildActivity(VehicleSidesCameraActivity.class, request).setup();
        for (int side = 1; side <= sides; side++) {
            assertEquals(String.valueOf(side), ((TextView) camera.get().findViewById(R.id.tv_vehicle_side_number)).getText().toString());
            tap(camera.get(), R.string.vehicle_camera_capture);
            assertTrue(Screens.waitFor(() -> camera.get().findViewById(R.id.layout_result).getVisibility() == View.VISIBLE, 5000));
            tap(camera.get(), R.string.vehicle_camera_use);
        }
        assertTrue(camera.get().isFinishing());
        cameBack(reports, request, shadowOf(camera.get()).getResultCode(), shadowOf(camera.get()).getResultIntent());
    }

    // ------------------------------------------------------------------ the jobs

    @Test
    public void startReportFromTheBoxUnlockIsSentAtOnceThenTheCarOpens() throws Exception {
        // started from its details screen, which leaves it the session's booking with its box token
        MyBookingDetailsActivity details = Bookings.details(Bookings.book("vehicle-4", UsageType.BUSINESS, 3));
        Bookings.tap(details, R.string.mybookings_btn_start);
        assertTrue(Screens.waitFor(() -> PreferenceHelper.getInstance().getBookingInProgress() != null, 10000));
        Booking booking = details.currentBooking;
        assertTrue(booking.getAllowedActions().isStartBookingReport());
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BleBox box = new BleBox("GLBOX-201", "00:11:22:33:44:66");
        box.startAdvertising();
        BleBox.hostService(app);

        ActivityController<BleUnlockActivity> unlock = Robolectric.buildActivity(BleUnlockActivity.class).setup();
        assertTrue(Screens.waitFor(() -> shadowOf(unlock.get()).peekNextStartedActivityForResult() != null, 15000));
        assertEquals(List.of(BleBox.CENTRAL_LOCK_OPEN), box.commands);
        Intent request = leftFor(unlock);
        assertEquals(DamageReportsActivity.class.getName(), request.getComponent().getClassName());

        ActivityController<DamageReportsActivity> reports = Robolectric.buildActivity(DamageReportsActivity.class, request).setup();
        assertTrue(texts(reports.get()).contains(app.getString(R.string.damage_reports_tv_explanation_start)));
        ((SimpleRatingBar) reports.get().findViewById(R.id.feedback_cleanliness_rb_inside)).setRating(5);
        ((SimpleRatingBar) reports.get().findViewById(R.id.feedback_cleanliness_rb_outside)).setRating(4);
        tap(reports.get(), R.string.damage_reports_continue);

        assertEquals(app.getString(R.string.vehicle_photos_screen_title), reports.get().getTitle().toString());
        photographSides(reports, 4);
        assertTrue(Screens.waitFor(() -> texts(reports.get()).contains(app.getString(R.string.vehicle_side_front_left)), 3000));
        assertTrue(reports.get().findViewById(R.id.btn_declare_damage).isEnabled());
        tap(reports.get(), R.string.vehicle_photos_declare_damage);
        assertEquals(app.getString(R.string.title_fragment_damage_reports_history), reports.get().getTitle().toString());
        tap(reports.get(), R.string.damage_reports_nothing_to_declare);
        assertEquals(Activity.RESULT_OK, shadowOf(reports.get()).getResultCode());

        // stored, and sent at once: each side's photo through files, then the report
        assertTrue(Screens.waitFor(() -> PreferenceHelper.getInstance().getFeedbackStartForBooking(booking.getId()).isSent(), 15000));
        Feedback sent = PreferenceHelper.getInstance().getFeedbackStartForBooking(booking.getId());
        assertEquals(5, sent.getInternalCleanliness());
        assertEquals(4, sent.getExternalCleanliness());
        DamageReportPhotos photos = sent.getDamageReportPhotos();
        assertTrue(photos.hasAllPhotos(false));
        assertFalse(photos.hasAllPhotos(true));
        assertNull(photos.getFrontLeftPhotoLocalFilePath());
        assertFalse(Bookings.api((ApiService.ApiResult<Booking> cb) -> api.getBooking(booking.getId(), cb)).getAllowedActions().isStartBookingReport());

        // back on the unlock screen: the immobilizer opens now
        cameBack(unlock, request, shadowOf(reports.get()).getResultCode(), shadowOf(reports.get()).getResultIntent());
        assertTrue(Screens.waitFor(() -> box.commands.contains(BleBox.IMMOBILIZER_UNLOCK), 15000));
        assertFalse(box.immobilizerLocked);
    }

    @Test
    public void endReportRatesDeclaresEditsAndDeletesDamagesThenGoesUpOnTheNextHomeResume() throws Exception {
        Booking booking = startedBooking("vehicle-1");
        ActivityController<DamageReportsActivity> reports = Robolectric.buildActivity(DamageReportsActivity.class,
                reportIntent(booking, DamageReportsActivity.class, "END_BOOKING")).setup();
        DamageReportsActivity screen = reports.get();
        assertTrue(texts(screen).contains(app.getString(R.string.damage_reports_tv_explanation_end)));

        // under 3 stars a comment is required
        ((SimpleRatingBar) screen.findViewById(R.id.feedback_cleanliness_rb_inside)).setRating(2);
        ((SimpleRatingBar) screen.findViewById(R.id.feedback_cleanliness_rb_outside)).setRating(4);
        type(screen, R.id.feedback_cleanliness_et_comments, "   ");
        tap(screen, R.string.damage_reports_continue);
        assertTrue(dialogShows(R.string.damage_reports_justify_cleanliness));
        dismiss();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_comment_error).getVisibility());
        type(screen, R.id.feedback_cleanliness_et_comments, "Crumbs on the seats");
        assertEquals(View.GONE, screen.findViewById(R.id.tv_comment_error).getVisibility());
        tap(screen, R.string.damage_reports_continue);
        photographSides(reports, 4);
        tap(screen, R.string.vehicle_photos_declare_damage);

        // the car's known damages, by part
        assertTrue(texts(screen).toString(), Screens.waitFor(() -> texts(screen).contains("Right mirror"), 10000));
        List<String> known = texts(screen);
        assertTrue(known.indexOf("Front bumper") < known.indexOf("Right mirror"));
        assertTrue(known.contains("Scratch") && known.contains("Crack"));
        tap(screen, "Front bumper");
        assertTrue(texts(screen).contains("Light scratch on the left corner"));
        screen.onBackPressed();
        idle();

        // a new damage on the left side: area, type, photo, comment
        tap(screen, R.string.vehicle_part_left);
        tap(screen, R.string.damage_reports_declare_damage);
        assertEquals(app.getString(R.string.title_fragment_create_damage_report), screen.getTitle().toString());
        tap(screen, R.string.damage_reports_damage_area);
        choose(0);
        tap(screen, R.string.damage_reports_damage_type);
        choose(1);
        assertTrue(texts(screen).contains("Left front door") && texts(screen).contains("Dent"));
        tap(screen, R.string.damage_reports_save);
        assertTrue(dialogShows(R.string.damage_reports_photo_error));
        dismiss();
        tap(screen, R.string.damage_reports_add_image);
        cameraApp(reports);
        assertTrue(texts(screen).contains(app.getString(R.string.damage_reports_show_image)));
        type(screen, R.id.new_damage_report_et_comments, "Door dented");
        tap(screen, R.string.damage_reports_save);
        assertEquals(app.getString(R.string.title_fragment_damage_reports_local), screen.getTitle().toString());

        // edit it, add another one, delete that one
        tap(screen, "Left front door");
        assertEquals(app.getString(R.string.title_fragment_edit_damage_report), screen.getTitle().toString());
        type(screen, R.id.new_damage_report_et_comments, "Door dented, paint scratched");
        tap(screen, R.string.damage_reports_save_damage);
        tap(screen, R.string.damage_reports_declare_damage);
        tap(screen, R.string.damage_reports_damage_area);
        choose(0);
        tap(screen, R.string.damage_reports_damage_type);
        choose(0);
        tap(screen, R.string.damage_reports_add_image);
        cameraApp(reports);
        tap(screen, R.string.damage_reports_another_damage);
        assertTrue(texts(screen).contains(app.getString(R.string.damage_reports_damage_area)));
        screen.onBackPressed();
        idle();
        assertTrue(Screens.waitFor(() -> texts(screen).containsAll(List.of("Front bumper", "Left front door")), 3000));
        View row = Bookings.withText(top(screen).getView(), "Front bumper");
        while (row.findViewById(R.id.btn_right) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.btn_right).performClick();
        assertTrue(dialogShows(R.string.damage_reports_delete_damage_confirmation));
        Bookings.tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Screens.waitFor(() -> !texts(screen).contains("Front bumper"), 3000));
        assertTrue(texts(screen).contains("Left front door"));
        tap(screen, R.string.damage_reports_send_feedback);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // an end report is only stored
        Feedback stored = PreferenceHelper.getInstance().getFeedbackEndForBooking(booking.getId());
        assertFalse(stored.isSent());
        assertEquals(2, stored.getInternalCleanliness());
        assertEquals("Crumbs on the seats", stored.getCleanlinessComment());
        assertEquals(1, stored.getReports().size());
        FeedbackReport damage = stored.getReports().get(0);
        assertEquals("LEFT_FRONT_DOOR", damage.getArea());
        assertEquals("DENT", damage.getType());
        assertEquals("Door dented, paint scratched", damage.getComment());
        assertTrue(damage.needsUpload());

        // the next home resume sends it: the photos through files, then the report, which the server lists back
        Intent home = new Intent().setClassName(app, MainActivity.class.getName())
                .putExtra("isTutorialNeeded", false).putExtra("homeOpenedAfterLogin", true);
        Screens.open(home);
        assertTrue(Screens.waitFor(() -> PreferenceHelper.getInstance().getFeedbackEndForBooking(booking.getId()).isSent(), 15000));
        assertEquals(1, PreferenceHelper.getInstance().getFeedbackEndForBooking(booking.getId()).getUploadAttempts());
        List<FeedbackReport> listed = Bookings.api(cb -> api.getFeedbackReports(booking.getId(), cb));
        FeedbackReport added = listed.stream().filter(r -> "LEFT_FRONT_DOOR".equals(r.getArea())).findFirst().get();
        assertEquals("Door dented, paint scratched", added.getComment());
        assertNotNull(added.getFileUrl());
        assertTrue(listed.stream().anyMatch(r -> "FRONT_BUMPER".equals(r.getArea())));
    }

    @Test
    public void scooterReportTakesAPhotoAndACommentPerDamageAndIsSentAtOnce() throws Exception {
        // the screen a scooter's booking opens, for a booking of the backend (which has no scooter)
        Booking booking = startedBooking("vehicle-2");
        ActivityController<DamageScooterActivity> scooter = Robolectric.buildActivity(DamageScooterActivity.class,
                reportIntent(booking, DamageScooterActivity.class, "START_BOOKING")).setup();
        DamageScooterActivity screen = scooter.get();
        type(screen, R.id.damage_scooter_et_comments, "Scratched mudguard");
        tap(screen, R.string.damage_reports_another_damage);
        assertTrue(dialogShows(R.string.damage_reports_photo_error));
        dismiss();
        tap(screen, R.string.damage_reports_add_image);
        cameraApp(scooter);
        type(screen, R.id.damage_scooter_et_comments, "");
        tap(screen, R.string.damage_reports_another_damage);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.damage_scooter_tv_comment_error).getVisibility());
        type(screen, R.id.damage_scooter_et_comments, "Scratched mudguard");
        tap(screen, R.string.damage_reports_another_damage);
        assertTrue(texts(screen).contains(app.getString(R.string.damage_reports_add_image)));
        tap(screen, R.string.damage_reports_add_image);
        cameraApp(scooter);
        type(screen, R.id.damage_scooter_et_comments, "Broken mirror");
        tap(screen, R.string.damage_reports_continue);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        assertTrue(Screens.waitFor(() -> PreferenceHelper.getInstance().getFeedbackStartForBooking(booking.getId()).isSent(), 15000));
        List<FeedbackReport> listed = Bookings.api(cb -> api.getFeedbackReports(booking.getId(), cb));
        List<String> comments = new ArrayList<>();
        for (FeedbackReport report : listed) {
            if ("OTHER".equals(report.getArea()) && "OTHER".equals(report.getType()) && report.getFileUrl() != null) {
                comments.add(report.getComment());
            }
        }
        assertTrue(comments.containsAll(List.of("Scratched mudguard", "Broken mirror")));
    }

    @Test
    public void aReportRecreatedOnALaterStepStartsAgainFromItsFirstStep() {
        Booking booking = startedBooking("vehicle-1");
        ActivityController<DamageReportsActivity> reports = Robolectric.buildActivity(DamageReportsActivity.class,
                reportIntent(booking, DamageReportsActivity.class, "END_BOOKING")).setup();
        ((SimpleRatingBar) reports.get().findViewById(R.id.feedback_cleanliness_rb_inside)).setRating(5);
        ((SimpleRatingBar) reports.get().findViewById(R.id.feedback_cleanliness_rb_outside)).setRating(5);
        tap(reports.get(), R.string.damage_reports_continue);
        assertEquals(app.getString(R.string.vehicle_photos_screen_title), reports.get().getTitle().toString());

        // the phone is turned: the screen is made anew from its saved state
        Bundle state = new Bundle();
        reports.saveInstanceState(state).pause().stop().destroy();
        DamageReportsActivity screen = Robolectric.buildActivity(DamageReportsActivity.class, reports.get().getIntent()).setup(state).get();
        idle();
        screen.getSupportFragmentManager().executePendingTransactions();
        assertTrue(texts(screen).contains(app.getString(R.string.damage_reports_tv_explanation_end)));
        ((SimpleRatingBar) screen.findViewById(R.id.feedback_cleanliness_rb_inside)).setRating(5);
        ((SimpleRatingBar) screen.findViewById(R.id.feedback_cleanliness_rb_outside)).setRating(5);
        tap(screen, R.string.damage_reports_continue);
        assertEquals(app.getString(R.string.vehicle_photos_screen_title), screen.getTitle().toString());
        screen.onBackPressed();
        idle();
        assertEquals(app.getString(R.string.title_activity_damage_reports), screen.getTitle().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.btn_back).getVisibility());
    }

    @Test
    public void knownDamagesThatComeAfterTheirListWasLeftAreKeptForTheBooking() {
        Booking booking = startedBooking("vehicle-1");
        ActivityController<DamageReportsActivity> reports = Robolectric.buildActivity(DamageReportsActivity.class,
                reportIntent(booking, DamageReportsActivity.class, "END_BOOKING")).setup();
        DamageReportsActivity screen = reports.get();
        ((SimpleRatingBar) screen.findViewById(R.id.feedback_cleanliness_rb_inside)).setRating(5);
        ((SimpleRatingBar) screen.findViewById(R.id.feedback_cleanliness_rb_outside)).setRating(5);
        tap(screen, R.string.damage_reports_continue);
        photographSides(reports, 4);

        // the known damages are opened and left at once, before the server's answer is in
        click(screen, app.getString(R.string.vehicle_photos_declare_damage));
        screen.getSupportFragmentManager().executePendingTransactions();
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("DamageReportsHistoryFragment"));
        screen.onBackPressed();
        screen.getSupportFragmentManager().executePendingTransactions();
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("DamageReportsHistoryFragment"));

        assertTrue(Screens.waitFor(() -> PreferenceHelper.getInstance().getDamageReportsForBooking(booking.getId()) != null, 10000));
    }

    @Test
    public void aKnownDamagesPhotoIsDecodedNoWiderThanTheScreen() throws Exception {
        // a damage of the van declared earlier with a camera-sized photo
        Booking booking = Bookings.book("vehicle-3", UsageType.BUSINESS, 3);
        String photo = Forms.photo(2400, 2400).getPath();
        com.selvivan.glide.models.booking.File uploaded = Bookings.api(cb -> api.uploadImageFile(photo, cb));
        FeedbackReport damage = new FeedbackReport();
        damage.setArea("LEFT_FRONT_DOOR");
        damage.setType("DENT");
        damage.setFileId(uploaded.getId());
        Feedback declared = new Feedback();
        declared.bookingId = booking.getId();
        declared.setReports(new ArrayList<>(List.of(damage)));
        Bookings.api((ApiService.ApiResult<Feedback> cb) -> api.sendFeedback(booking.getId(), declared, cb));

        DamageReportsActivity screen = Robolectric.buildActivity(DamageReportsActivity.class,
                reportIntent(booking, DamageReportsActivity.class, "END_BOOKING")).setup().get();
        ((SimpleRatingBar) screen.findViewById(R.id.feedback_cleanliness_rb_inside)).setRating(5);
        ((SimpleRatingBar) screen.findViewById(R.id.feedback_cleanliness_rb_outside)).setRating(5);
        tap(screen, R.string.damage_reports_continue);
        tap(screen, "Left front door");
        ImageView image = top(screen).getView().findViewById(R.id.damage_reports_details_image_view);
        assertTrue(Screens.waitFor(() -> image.getDrawable() != null, 10000));
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int screenWidth = app.getResources().getDisplayMetrics().widthPixels;
        assertTrue("decoded " + shown.getWidth() + " px wide for a screen of " + screenWidth, shown.getWidth() <= screenWidth);
    }

    @Test
    public void aRetakeShowsTheSidesOutlineAgain() throws Exception {
        Intent intent = new Intent(app, VehicleSidesCameraActivity.class)
                .putExtra("vehiclePhotos", LoganSquare.serialize(new DamageReportPhotos())).putExtra("currentSide", 0);
        ActivityController<VehicleSidesCameraActivity> camera = Robolectric.buildActivity(VehicleSidesCameraActivity.class, intent).setup();
        ImageView outline = camera.get().findViewById(R.id.iv_vehicle_mask_left);
        assertNotNull(outline.getDrawable());
        tap(camera.get(), R.string.vehicle_camera_capture);
        assertTrue(Screens.waitFor(() -> camera.get().findViewById(R.id.layout_result).getVisibility() == View.VISIBLE, 5000));
        tap(camera.get(), R.string.vehicle_photos_retake);
        assertEquals(View.VISIBLE, camera.get().findViewById(R.id.layout_capture).getVisibility());
        assertNotNull(outline.getDrawable());
    }

    @Test
    public void aVanIsPhotographedOnFiveSidesSkippingThoseAlreadyTaken() throws Exception {
        DamageReportPhotos taken = new DamageReportPhotos();
        taken.setFrontRightPhotoLocalFilePath("/sdcard/front-right.jpeg");
        Intent intent = new Intent(app, VehicleSidesCameraActivity.class).putExtra("vehiclePhotos", LoganSquare.serialize(taken))
                .putExtra("isCommercial", true).putExtra("currentSide", 0);
        ActivityController<VehicleSidesCameraActivity> camera = Robolectric.buildActivity(VehicleSidesCameraActivity.class, intent).setup();
        List<String> sides = new ArrayList<>();
        while (!camera.get().isFinishing()) {
            sides.add(((TextView) camera.get().findViewById(R.id.tv_vehicle_side_name)).getText().toString());
            tap(camera.get(), R.string.vehicle_camera_capture);
            assertTrue(Screens.waitFor(() -> camera.get().findViewById(R.id.layout_result).getVisibility() == View.VISIBLE, 5000));
            tap(camera.get(), R.string.vehicle_camera_use);
        }
        assertEquals(List.of("Front left", "Back right", "Back left", "Trunk"), sides);
        DamageReportPhotos photos = LoganSquare.parse(shadowOf(camera.get()).getResultIntent().getStringExtra("vehiclePhotos"), DamageReportPhotos.class);
        assertTrue(photos.hasAllPhotos(true));
        assertEquals("/sdcard/front-right.jpeg", photos.getFrontRightPhotoLocalFilePath());
    }
}
