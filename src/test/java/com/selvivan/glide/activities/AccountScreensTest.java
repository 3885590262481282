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
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import com.selvivan.glide.R;
import com.selvivan.glide.Screens;
import com.selvivan.glide.models.SessionData;
import com.selvivan.glide.models.account.Member;
import com.selvivan.glide.models.account.MemberSettings;
import com.selvivan.glide.models.booking.File;
import com.selvivan.glide.network.ApiService;
import com.selvivan.glide.utils.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * The account screens a signed-in member reaches from the account menu: personal information,
 * driving licence (and its pictures), payment card, notification settings; the menu itself.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountScreensTest {

    private final Context context = ApplicationProvider.getApplicationContext();
    private ApiService api;

    @Before
    public void setUp() throws Exception {
        AppSession.freshProcess();
        api = ApiService.getInstance(context); // pointed at the stub server
        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private <T extends Activity> T open(Class<T> screen) {
        return screen.cast(Screens.open(new Intent().setClassName(context, screen.getName())));
    }

    /** The screen once its progress view is gone (what it asked the server has come back). */
    private static <T extends Activity> T loaded(T screen) {
        assertTrue(Screens.waitFor(() -> screen.findViewById(R.id.progress_view).getVisibility() != View.VISIBLE, 10000));
        return screen;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean savedAndClosed(Activity screen, Context context) {
        return Screens.waitFor(screen::isFinishing, 10000)
                && context.getString(R.string.profile_save_success).equals(ShadowToast.getTextOfLatestToast());
    }

    private static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void editTheProfile() {
        AppSession.signIn(AppSession.JANE, AppSession.JANE_PASSWORD);
        // the account menu loads the company's custom fields
        SessionData.getInstance().retrieveCompanyCustomFieldsForConnectedMember(context, null);
        assertTrue(Screens.waitFor(() -> SessionData.getInstance().getSubscriptionCustomFields() != null, 10000));
        ProfileActivity screen = loaded(open(ProfileActivity.class));
        com.selvivan.glide.fragments.account.ProfileFragment form = screen.profileFragment;
        assertEquals("Jane", form.etFirstName.getText().toString());
        assertTrue(Screens.visibleTexts(screen).contains("E20431")); // her employee number
        assertEquals("France", form.spinnerCountry.getText().toString());
        assertEquals(context.getString(R.string.profile_button_save), form.btnSave.getText().toString());
        // an approved member keeps her identity: name, civility, birth date, login; no password or terms here
        assertFalse(form.etFirstName.isEnabled());
        assertFalse(form.etLastName.isEnabled());
        assertFalse(form.scCivility.segments.get(0).isEnabled());
        assertFalse(form.etDateOfBirth.getEtDate().isEnabled());
        assertFalse(form.etEmail.isEnabled());
        assertEquals(View.GONE, form.layoutPassword.getVisibility());
        assertEquals(View.GONE, form.layoutCGU.getVisibility());

        form.etCity.setText("");
        form.btnSave.performClick();
        assertEquals(context.getString(R.string.profile_input_error_required), String.valueOf(form.etCity.getError()));
        form.etAddress.setText("20 Rue Francis de Pressense, 69100 Villeurbanne, France");
        form.etCity.setText("Villeurbanne");
        form.etPostCode.setText("69100");
        form.etPhoneNumber.setText("687654321");
        form.btnSave.performClick();
        assertTrue(savedAndClosed(screen, context));

        Member member = Bookings.api(api::getMember);
        assertEquals("Villeurbanne", member.getAddress().getCity());
        assertEquals("687654321", member.getPhoneNumber().getNationalNumber());
        assertEquals("Jane", member.getFirstName());
    }

    @Test
    public void uploadTheDrivingLicence() throws Exception {
        Forms.newMember("robin.licence@example.com");
        DrivingLicenseActivity screen = loaded(open(DrivingLicenseActivity.class));
        assertEquals(View.VISIBLE, screen.btnSave.getVisibility());
        Forms.pickDate(screen.etDLDateObtained, 2012, 5, 10);
        Forms.pickDate(screen.etDLExpirationDate, 2032, 5, 10);
        screen.etDLNumber.setText("120510300044");
        screen.etDLCityOfDeliverance.setText("Leeds");
        Forms.pickPicture(screen, screen.viewDrivingLicenseFileFront, Forms.photo(4000, 3000));
        Forms.pickPicture(screen, screen.viewDrivingLicenseFileBack, Forms.photo(3000, 4000));
        screen.btnSave.performClick();
        assertTrue(savedAndClosed(screen, context));

        Member member = Bookings.api(api::getMember);
        assertEquals("120510300044", member.getDrivingLicence().getLicenceNumber());
        assertEquals(new org.joda.time.LocalDate(2032, 5, 10), member.getDrivingLicence().getExpirationDate());
        // the pictures went up compressed: JPEG, sampled down to half
        assertEquals("image/jpeg 2000x1500", upload(member.getDrivingLicence().getFrontFile().getFileId()));
        assertEquals("image/jpeg 1500x2000", upload(member.getDrivingLicence().getBackFile().getFileId()));

        DrivingLicenseActivity again = loaded(open(DrivingLicenseActivity.class));
        assertEquals("Leeds", again.etDLCityOfDeliverance.getText().toString());
        assertEquals(member.getDrivingLicence().getFrontFile().getFileId(), again.viewDrivingLicenseFileFront.getRemoteFileId());
    }

    /** The type and size of an uploaded picture, as the server gives it back. */
    private String upload(String fileId) {
        File file = Bookings.api(callback -> api.getFileContent(fileId, callback));
        byte[] bytes = Base64.decode(file.getContent(), Base64.DEFAULT);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        return bounds.outMimeType + " " + bounds.outWidth + "x" + bounds.outHeight;
    }

    @Test
    public void anApprovedLicenceIsLocked() {
        AppSession.signIn(AppSession.JANE, AppSession.JANE_PASSWORD);
        DrivingLicenseActivity screen = loaded(open(DrivingLicenseActivity.class));
        assertEquals("880412300017", screen.etDLNumber.getText().toString());
        assertEquals(View.GONE, screen.btnSave.getVisibility());
        assertFalse(screen.etDLNumber.isEnabled());
        assertFalse(screen.etDLDateObtained.getEtDate().isEnabled());
        assertFalse(screen.cbNoDLExpirationDate.isEnabled());

        // the licence's picture, as an approved member may see it: without delete
        Intent viewerIntent = new Intent().setClassName(context, ImageViewerActivity.class.getName())
                .putExtra(ImageViewerActivity.PARAM_REMOTE_FILE_ID, screen.viewDrivingLicenseFileFront.getRemoteFileId())
                .putExtra(ImageViewerActivity.PARAM_CAN_DELETE, !screen.currentMember.isApproved());
        ImageViewerActivity viewer = (ImageViewerActivity) Screens.open(viewerIntent);
        assertTrue(Screens.waitFor(() -> viewer.progressBar.getVisibility() == View.GONE, 10000));
        assertNotNull(viewer.imageView.getDrawable());
        assertEquals(View.GONE, viewer.btnDelete.getVisibility());
    }

    @Test
    public void aMemberWithoutCardAddsOneOnThePaymentPage() throws Exception {
        Member member = Forms.newMember("robin.card@example.com");
        ActivityController<PaymentActivity> controller = Robolectric.buildActivity(PaymentActivity.class,
                new Intent().setClassName(context, PaymentActivity.class.getName())).setup();
        PaymentActivity screen = loaded(controller.get());
        assertEquals(View.VISIBLE, screen.tvNoPaymentMethod.getVisibility());          // the server's 204
        assertEquals(View.INVISIBLE, screen.layoutPaymentInfo.getVisibility());
        assertEquals(context.getString(R.string.register_add_payment_method), screen.btnUpdatePaymentMethod.getText().toString());

        screen.btnUpdatePaymentMethod.performClick();
        Forms.confirm(ShadowDialog.getLatestDialog());                                  // the authorisation notice
        ShadowActivity.IntentForResult form = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(PaymentActivity.PAYMENT_REQUEST, form.requestCode);
        Activity cardForm = Screens.open(form.intent);
        final Intent[] browser = new Intent[1];
        assertTrue(Screens.waitFor(() -> (browser[0] = shadowOf(cardForm).getNextStartedActivity()) != null, 10000));
        Uri page = browser[0].getData();
        assertEquals(Intent.ACTION_VIEW, browser[0].getAction());
        assertEquals(System.getProperty("glide.api.url") + "/payment/card", page.buildUpon().clearQuery().build().toString());
        assertEquals(member.getId(), page.getQueryParameter("memberId"));
        assertEquals(com.selvivan.glide.activities.CreditCardFormActivity.successUrl, page.getQueryParameter("successURL"));

        // in the browser: the card is entered, the page sends the browser back to the app
        HttpURLConnection post = (HttpURLConnection) new URL(page.toString()).openConnection();
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write("number=4111111111111111&expiryMonth=12&expiryYear=2031".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(303, post.getResponseCode());
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(post.getHeaderField("Location")));
        assertEquals(SplashActivity.class.getName(), context.getPackageManager().resolveActivity(back, 0).activityInfo.name);

        controller.pause().stop().restart().start().resume();                            // the member is back on the screen
        assertTrue(Screens.waitFor(() -> screen.layoutPaymentInfo.getVisibility() == View.VISIBLE, 10000));
        assertEquals(context.getString(R.string.payment_category_card_type, "VISA"), text(screen, R.id.tv_payment_card_type_title));
        assertEquals("**** **** **** 1111", text(screen, R.id.tv_payment_card_number));
        assertEquals("12-2031", text(screen, R.id.tv_payment_card_expiration_date));
        assertEquals(View.GONE, screen.tvNoPaymentMethod.getVisibility());
        assertEquals(context.getString(R.string.payment_update_payment_method), screen.btnUpdatePaymentMethod.getText().toString());
    }

    @Test
    public void notificationSettingsAreSentOnlyWhenChanged() {
        AppSession.signIn(AppSession.JANE, AppSession.JANE_PASSWORD);
        NotificationsSettingsActivity screen = loaded(open(NotificationsSettingsActivity.class));
        assertFalse(screen.switchChange.isChecked());
        assertTrue(screen.switchBackOfficeChange.isChecked());
        assertTrue(screen.switchPushNotifications.isChecked());
        assertTrue(screen.switchDeparture.isChecked());
        assertEquals(Collections.singletonList(1), screen.scDeparture.getSelectedIndexes()); // 30 min
        assertFalse(screen.switchArrival.isChecked());
        assertEquals(View.GONE, screen.scArrival.getVisibility());

        // switched off and on again: the same settings, nothing is sent
        screen.switchDeparture.setChecked(false);
        screen.switchDeparture.setChecked(true);
        screen.findViewById(R.id.notifs_settings_save_button).performClick();
        Screens.waitFor(() -> false, 1000);
        assertFalse(screen.isFinishing());
        assertEquals(View.GONE, screen.progressView.getVisibility());

        screen.switchArrival.setChecked(true);
        assertEquals(View.VISIBLE, screen.scArrival.getVisibility());
        screen.scArrival.segments.get(2).performClick();                                 // 45 min
        screen.findViewById(R.id.notifs_settings_save_button).performClick();
        assertTrue(savedAndClosed(screen, context));

        MemberSettings saved = Bookings.api(api::getMemberSettings);
        assertEquals(45, saved.getSmsBeforeArrivalTime());
        assertEquals(30, saved.getSmsBeforeDepartureTime());
        assertTrue(saved.isSendMailForCallCenterChange());
        assertFalse(saved.isSendMailForPersonalChange());
    }

    private MainActivity accountMenu() {
        MainActivity home = (MainActivity) Screens.open(new Intent().setClassName(context, MainActivity.class.getName()));
        home.findViewById(R.id.btn_left_menu_profile).performClick();
        home.getSupportFragmentManager().executePendingTransactions();
        Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals("myAccountFragment", shown.getTag());
        return home;
    }

    @Test
    public void theAccountMenuShowsEachPartsStatusAndOpensIt() {
        AppSession.signIn(AppSession.JANE, AppSession.JANE_PASSWORD);
        MainActivity home = accountMenu();
        ImageView payment = home.findViewById(R.id.my_account_iv_valid_payment);
        assertTrue(Screens.waitFor(() -> payment.getDrawable() != null, 10000));
        assertEquals(R.drawable.ic_check_circle_green_24dp, icon(payment));
        assertEquals(context.getString(R.string.user_status_active), text(home, R.id.my_account_tv_validation_status));
        assertEquals(context.getColor(R.color.green_success), ((TextView) home.findViewById(R.id.my_account_tv_validation_status)).getCurrentTextColor());
        assertEquals(View.GONE, home.findViewById(R.id.my_account_btn_driving_license).getVisibility()); // approved licence

        Screens.startedIntents();
        home.findViewById(R.id.my_account_btn_personal_info).performClick();
        assertNotNull(Bookings.started(ProfileActivity.class));
        home.findViewById(R.id.my_account_btn_payment).performClick();
        assertTrue(Bookings.started(PaymentActivity.class).getBooleanExtra(PaymentActivity.KEY_HAS_CARD, false));
        home.findViewById(R.id.my_account_btn_notifs_alerts).performClick();
        assertNotNull(Bookings.started(NotificationsSettingsActivity.class));
        home.findViewById(R.id.my_account_btn_signout).performClick();
        assertNotNull(Bookings.started(AuthentActivity.class));
        assertNull(PreferenceHelper.getInstance().getToken());
        assertNull(PreferenceHelper.getInstance().getPassword());
        assertNull(SessionData.getInstance().getMember());
        assertEquals(AppSession.JANE, PreferenceHelper.getInstance().getLastLogin());
    }

    @Test
    public void aRefusedMemberSeesWhatIsMissing() {
        AppSession.signIn(AppSession.SAM, AppSession.SAM_PASSWORD);
        MainActivity home = accountMenu();
        ImageView payment = home.findViewById(R.id.my_account_iv_valid_payment);
        assertTrue(Screens.waitFor(() -> payment.getDrawable() != null, 10000));
        assertEquals(R.drawable.ic_error_red_24dp, icon(payment));                        // no card: 204
        assertEquals(context.getString(R.string.user_status_not_approved), text(home, R.id.my_account_tv_validation_status));
        assertEquals(View.VISIBLE, home.findViewById(R.id.my_account_btn_driving_license).getVisibility());
        assertEquals(R.drawable.ic_error_red_24dp, icon(home.findViewById(R.id.my_account_iv_valid_dl)));
        assertEquals(R.drawable.ic_error_red_24dp, icon(home.findViewById(R.id.my_account_iv_valid_personal_info)));
    }
}
