package com.selvivan.glide.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;

import androidx.test.core.app.ApplicationProvider;

import com.selvivan.glide.R;
import com.selvivan.glide.views.ClearableAutoCompleteTextView;
import com.selvivan.glide.views.FormInputDateViewGeneric;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * The form rules of sign-in, registration, search and booking summary.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ValidatorHelperTest {

    private final Context context = new ContextThemeWrapper(ApplicationProvider.getApplicationContext(), R.style.AppTheme);

    private EditText field(String text, int inputType) {
        EditText editText = new EditText(context);
        editText.setInputType(inputType);
        editText.setText(text);
        return editText;
    }

    @Test
    public void emailsAndEmptyFields() {
        assertTrue(ValidatorHelper.validate("jane.doe@example.com"));
        assertFalse(ValidatorHelper.validate("jane.doe@"));
        assertFalse(ValidatorHelper.validate("jane doe@example.com"));
        assertFalse(ValidatorHelper.validate(""));
        assertTrue(ValidatorHelper.isFieldEmpty(field("   ", InputType.TYPE_CLASS_TEXT)));
        assertFalse(ValidatorHelper.isFieldEmpty(field("a", InputType.TYPE_CLASS_TEXT)));
    }

    @Test
    public void formFieldIsRequiredAndAnEmailFieldMustBeWellFormed() {
        EditText empty = field("", InputType.TYPE_CLASS_TEXT);
        assertFalse(ValidatorHelper.verifyEditTextForm(empty, context));
        assertEquals(context.getString(R.string.profile_input_error_required), empty.getError().toString());

        EditText email = field("not-an-email", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        assertFalse(ValidatorHelper.verifyEditTextForm(email, context));
        assertEquals(context.getString(R.string.authen_email_incorrect_pattern), email.getError().toString());

        email.setText("sam.lee@example.com");
        assertTrue(ValidatorHelper.verifyEditTextForm(email, context));
        assertNull(email.getError());
    }

    @Test
    public void passwordRulesAndConfirmation() {
        assertTrue(ValidatorHelper.validatePassword("Glide-2024"));
        assertFalse(ValidatorHelper.validatePassword("Gl1de"));          // too short
        assertFalse(ValidatorHelper.validatePassword("glide-2024"));     // no upper case
        assertFalse(ValidatorHelper.validatePassword("GLIDE-2024"));     // no lower case
        assertFalse(ValidatorHelper.validatePassword("Glide-Pass"));     // no digit

        EditText password = field("Glide-2024", InputType.TYPE_CLASS_TEXT);
        EditText confirm = field("Glide-2025", InputType.TYPE_CLASS_TEXT);
        assertFalse(ValidatorHelper.validatePassword(context, password, confirm));
        assertEquals(context.getString(R.string.profile_input_error_password_confirm), confirm.getError().toString());
        confirm.setText("Glide-2024");
        assertTrue(ValidatorHelper.validatePassword(context, password, confirm));
    }

    @Test
    public void phoneNumbers() {
        assertTrue(ValidatorHelper.validatePhoneNumber("+33", "6 12 34 56 78"));
        assertFalse(ValidatorHelper.validatePhoneNumber("33", "612345678"));
        assertFalse(ValidatorHelper.validatePhoneNumber("+33", "61234abc"));
        assertFalse(ValidatorHelper.validatePhoneNumber("+33", ""));
    }

    @Test
    public void searchNeedsTheStartAndTheEndDateOfAReturnTripOnly() {
        ClearableAutoCompleteTextView startAddress = new ClearableAutoCompleteTextView(context);
        startAddress.setText("Lyon Part-Dieu");
        FormInputDateViewGeneric startDate = new FormInputDateViewGeneric(context);
        startDate.getEtDate().setText("Today at 10:00");
        ClearableAutoCompleteTextView endAddress = new ClearableAutoCompleteTextView(context);
        endAddress.setVisibility(View.GONE);
        FormInputDateViewGeneric endDate = new FormInputDateViewGeneric(context);

        assertTrue(ValidatorHelper.searchVerifyFields(Arrays.asList(startAddress, startDate, endAddress, endDate), true, context));
        assertFalse(ValidatorHelper.searchVerifyFields(Arrays.asList(startAddress, startDate, endAddress, endDate), false, context));
        assertNotNull(endDate.getEtDate().getError());

        startAddress.setText("");
        assertFalse(ValidatorHelper.searchVerifyFields(Arrays.asList(startAddress, startDate, endAddress, endDate), true, context));
    }

    @Test
    public void rideSharingStopAndDateAreRequired() {
        ClearableAutoCompleteTextView stop = new ClearableAutoCompleteTextView(context);
        assertFalse(ValidatorHelper.verifyAutoCompleteCustomMandatory(stop, context));
        stop.setText("Gare de Lyon");
        assertTrue(ValidatorHelper.verifyAutoCompleteCustomMandatory(stop, context));

        FormInputDateViewGeneric date = new FormInputDateViewGeneric(context);
        assertFalse(ValidatorHelper.verifyFormInputDateViewGenericMandatory(date, context));
        date.mSelectedDateTime = DateTime.now().plusHours(2);
        assertTrue(ValidatorHelper.verifyFormInputDateViewGenericMandatory(date, context));
    }
}
