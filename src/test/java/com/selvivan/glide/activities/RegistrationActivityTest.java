package com.selvivan.glide.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.selvivan.glide.R;
import com.selvivan.glide.Screens;
import com.selvivan.glide.fragments.account.ProfileFragment;
import com.selvivan.glide.fragments.account.RegistrationSuccessFragment;
import com.selvivan.glide.models.account.Member;
import com.selvivan.glide.views.CompanyCustomFieldInputView;

import org.joda.time.LocalDate;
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

import java.util.List;

import stubs.backend.BackendServer;

/**
 * Signing up: from the sign-in screen or a link, the company's form with its custom field, the
 * form's rules, the licence pictures uploaded, the member created, the app started again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegistrationActivityTest {

    private static final String LOGIN = "alex.martin@example.com";
    private static final String REFUSED_LOGIN = "kim.refused@example.com";
    private static final String PASSWORD = "Alex-Pass-2025";

    private final Context context = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() throws Exception {
        AppSession.freshProcess();
        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The sign-in screen's "register" asks the server which company the app is for, then opens its form. */
    private RegistrationActivity openFromSignIn() {
        Activity signIn = Screens.open(new Intent().setClassName(context, AuthentActivity.class.getName()));
        signIn.findViewById(R.id.account_button_register).performClick();
        final Intent[] started = new Intent[1];
        assertTrue(Screens.waitFor(() -> {
            for (Intent intent : Screens.startedIntents()) {
                started[0] = intent;
            }
            return started[0] != null;
        }, 10000));
        assertEquals(RegistrationActivity.class.getName(), started[0].getComponent().getClassName());
        return form((RegistrationActivity) Screens.open(started[0]));
    }

    private static RegistrationActivity form(RegistrationActivity screen) {
        assertTrue(Screens.waitFor(() -> screen.profileFragment != null && screen.profileFragment.getView() != null, 10000));
        return screen;
    }

    /** Fills every field as a new member would, the licence pictures included. */
    private void fill(RegistrationActivity screen, String login) throws Exception {
        ProfileFragment form = screen.profileFragment;
        form.scCivility.segments.get(0).performClick();
        form.etFirstName.setText("Alex");
        form.etLastName.setText("Martin");
        form.etEmail.setText(login);
        form.etEmailConfirm.setText(login);
        form.etPassword.setText(PASSWORD);
        form.etPasswordConfirm.setText(PASSWORD);
        form.etAddress.setText("3 Quai Claude Bernard, 69007 Lyon, France");
        form.etCity.setText("Lyon");
        form.etPostCode.setText("69007");
        form.spinnerCountry.setText("France");
        form.spinnerPhoneNumber.setText("+33");
        form.etPhoneNumber.setText("6 11 22 33 44");
        Forms.pickDate(form.etDateOfBirth, 1995, 3, 14);
        Forms.pickDate(form.etDLDateObtained, 2014, 9, 2);
        form.cbNoDLExpirationDate.setChecked(true);
        form.etDLNumber.setText("140902100023");
        form.etDLCityOfDeliverance.setText("Lyon");
        Forms.pickPicture(screen, form.viewDrivingLicenseFileFront, Forms.photo(1600, 1200));
        Forms.pickPicture(screen, form.viewDrivingLicenseFileBack, Forms.photo(1600, 1200));
        employeeNumber(form).etInput.setText("E77001");
        form.cbPrivacyPolicy.setChecked(true);
        form.cbCGU.setChecked(true);
    }

    private static CompanyCustomFieldInputView employeeNumber(ProfileFragment form) {
        LinearLayout rows = form.customFieldsView.layoutParent;
        assertEquals(1, rows.getChildCount());
        return (CompanyCustomFieldInputView) rows.getChildAt(0);
    }

    @Test
    public void registerFromTheSignInScreen() throws Exception {
        RegistrationActivity screen = openFromSignIn();
        assertEquals(context.getString(R.string.register_button_sign_up), screen.profileFragment.btnSave.getText().toString());
        assertEquals("Employee number", employeeNumber(screen.profileFragment).tvTitle.getText().toString());
        fill(screen, LOGIN);

        screen.profileFragment.btnSave.performClick();
        assertTrue(Screens.waitFor(() -> screen.getSupportFragmentManager().findFragmentById(R.id.container) instanceof RegistrationSuccessFragment, 20000));

        // the new member signs in: the server holds what the form sent
        Member member = AppSession.signIn(LOGIN, PASSWORD);
        assertEquals("MRS", member.getCivility());
        assertEquals("Martin", member.getLastName());
        assertEquals(new LocalDate(1995, 3, 14), member.getBirthDate());
        assertEquals("611223344", member.getPhoneNumber().getNationalNumber().replace(" ", ""));
        assertEquals("140902100023", member.getDrivingLicence().getLicenceNumber());
        assertNull(member.getDrivingLicence().getExpirationDate());
        assertNotNull(member.getDrivingLicence().getFrontFile().getFileId());
        assertNotNull(member.getDrivingLicence().getBackFile().getFileId());
        assertEquals("cf-employee-number", member.getMemberCustomValues().get(0).getCompanyCustomFieldId());
        assertEquals("E77001", member.getMemberCustomValues().get(0).getValue());

        Screens.startedIntents();
        ShadowDialog.reset();
        screen.onBackPressed(); // ignored once registered
        assertNull(ShadowDialog.getLatestDialog());
        screen.findViewById(R.id.register_finish_registration).performClick();
        Intent splash = Screens.startedIntents().get(0);
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertTrue((splash.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void theFormRefusesWhatIsMissingOrWrong() throws Exception {
        RegistrationActivity screen = openFromSignIn();
        ProfileFragment form = screen.profileFragment;
        fill(screen, REFUSED_LOGIN);

        form.etFirstName.setText("");
        form.etPasswordConfirm.setText("Alex-Pass-2026");
        employeeNumber(form).etInput.setText("E1");
        // the back picture, seen and deleted
        ((TextView) form.viewDrivingLicenseFileBack.findViewById(R.id.file_custom_field_btn_image)).performClick();
        ShadowActivity.IntentForResult viewing = shadowOf(screen).getNextStartedActivityForResult();
        assertTrue(viewing.intent.getBooleanExtra(ImageViewerActivity.PARAM_CAN_DELETE, false));
        ImageViewerActivity viewer = (ImageViewerActivity) Screens.open(viewing.intent);
        assertNotNull(viewer.imageView.getDrawable());
        viewer.btnDelete.performClick();
        shadowOf(screen).receiveResult(viewing.intent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        assertNull(form.viewDrivingLicenseFileBack.getLocalFilePath());
        form.cbCGU.setChecked(false);
        form.btnSave.performClick();
        assertEquals(context.getString(R.string.profile_input_error_required), String.valueOf(form.etFirstName.getError()));
        assertEquals(context.getString(R.string.profile_input_error_password_confirm), String.valueOf(form.etPasswordConfirm.getError()));
        assertEquals(context.getString(R.string.custom_field_text_min_max, 4, 10), String.valueOf(employeeNumber(form).etInput.getError()));
        TextView backError = form.viewDrivingLicenseFileBack.findViewById(R.id.file_custom_field_tv_error);
        assertEquals(View.VISIBLE, backError.getVisibility());
        assertEquals(context.getColor(R.color.red), form.cbCGU.getCurrentTextColor());

        // a birth date under 18 years cannot be picked: the date dialog ends 18 years ago
        form.etDateOfBirth.getEtDate().performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(LocalDate.now().minusYears(18), new LocalDate(dialog.getDatePicker().getMaxDate()));
        dialog.dismiss();

        Screens.waitFor(() -> false, 1000);
        assertFalse(screen.getSupportFragmentManager().findFragmentById(R.id.container) instanceof RegistrationSuccessFragment);
        assertNull(AppSession.signIn(REFUSED_LOGIN, PASSWORD)); // nothing was sent
    }

    @Test
    public void aPictureRefusedAfterTheFormWasClosedShowsNothing() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("example-b2b://app/register/company-1"))
                .setClassName(context, RegistrationActivity.class.getName());
        ActivityController<RegistrationActivity> controller = Robolectric.buildActivity(RegistrationActivity.class, link).setup();
        RegistrationActivity screen = form(controller.get());
        fill(screen, "alex.closed@example.com");
        BackendServer.get().setFilesDown(true);
        try {
            // sent, then the form is closed while the licence's front picture goes up
            screen.profileFragment.btnSave.performClick();
            controller.pause().stop().destroy();
            assertTrue(Screens.waitFor(() -> BackendServer.get().uploadsRefused() > 0, 10000));
        } finally {
            BackendServer.get().setFilesDown(false);
        }
        // the refusal is in before the next answer: the member was not created
        assertNull(AppSession.signIn("alex.closed@example.com", PASSWORD));
        assertNotEquals(context.getString(R.string.profile_error_send_api), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theLinkOpensTheFormOfItsCompany() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("example-b2b://app/register/company-1"));
        List<ResolveInfo> targets = context.getPackageManager().queryIntentActivities(link, 0);
        assertEquals(RegistrationActivity.class.getName(), targets.get(0).activityInfo.name);

        RegistrationActivity screen = form((RegistrationActivity) Screens.open(link.setClassName(context, targets.get(0).activityInfo.name)));
        assertEquals("company-1", screen.companyId);
        assertEquals(View.VISIBLE, screen.profileFragment.layoutDrivingLicense.getVisibility());

        // leaving asks first, then starts the app again
        Screens.startedIntents();
        screen.onBackPressed();
        assertEquals(context.getString(R.string.register_confirm_cancel), Bookings.dialogShown());
        Forms.confirm(ShadowDialog.getLatestDialog());
        assertEquals(SplashActivity.class.getName(), Screens.startedIntents().get(0).getComponent().getClassName());
    }

    @Test
    public void anUnknownCompanyStartsTheAppAgain() {
        Screens.open(new Intent(Intent.ACTION_VIEW, Uri.parse("example-b2b://app/register/company-404"))
                .setClassName(context, RegistrationActivity.class.getName()));
        assertTrue(Screens.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
        assertEquals(context.getString(R.string.unknown_api_error), ShadowToast.getTextOfLatestToast());
        assertEquals(SplashActivity.class.getName(), Screens.startedIntents().get(0).getComponent().getClassName());
    }

    @Test
    public void theInformationScreenDialsTheHotline() {
        Activity screen = Screens.open(new Intent().setClassName(context, RegistrationInformationActivity.class.getName()));
        assertEquals(context.getString(R.string.registration_info_content, context.getString(R.string.app_name)),
                ((TextView) screen.findViewById(R.id.tv_registration_info)).getText().toString());
        screen.findViewById(R.id.btn_call_hotline).performClick();
        Forms.confirm(ShadowDialog.getLatestDialog());
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + context.getString(R.string.help_phone_number), dial.getDataString());
    }
}
