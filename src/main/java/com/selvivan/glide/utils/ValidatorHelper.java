package com.selvivan.glide.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.selvivan.glide.R;
import com.selvivan.glide.views.ClearableAutoCompleteTextView;
import com.selvivan.glide.views.FormInputDateViewGeneric;

import java.util.List;
import java.util.regex.Pattern;

/**
 * The rules of the app's forms. Each check that fails puts its message on the field it checks.
 */
public final class ValidatorHelper {

    /** At least 8 characters with a lower-case letter, an upper-case letter and a digit. */
    public static final Pattern PASSWORD = Pattern.compile("^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d).{8,}$");
    /** An international dialling code such as "+33". */
    public static final Pattern PHONE_CODE = Pattern.compile("^\\+\\d{1,4}$");
    /** A national number: 4 to 14 digits, spaces ignored. */
    public static final Pattern PHONE_NUMBER = Pattern.compile("^\\d{4,14}$");

    private ValidatorHelper() {
    }

    public static boolean isFieldEmpty(EditText editText) {
        return editText == null || TextUtils.isEmpty(editText.getText().toString().trim());
    }

    /**
     * True for a well-formed email address.
     */
    public static boolean validate(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * A filled field passes; an email field must also hold a well-formed address.
     */
    public static boolean verifyEditTextForm(EditText editText, Context context) {
        if (isFieldEmpty(editText)) {
            editText.setError(context.getString(R.string.profile_input_error_required), getErrorDrawable(context));
            return false;
        }
        int variation = editText.getInputType() & InputType.TYPE_MASK_VARIATION;
        if ((variation == InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS || variation == InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS)
                && !validate(editText.getText().toString().trim())) {
            editText.setError(context.getString(R.string.authen_email_incorrect_pattern), getErrorDrawable(context));
            return false;
        }
        editText.setError(null, null);
        return true;
    }

    /**
     * The icon shown with a field's error, with its bounds set.
     */
    public static Drawable getErrorDrawable(Context context) {
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_error_red_24dp);
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
        return drawable;
    }

    /**
     * Disables selection, and so copy and paste, on the field.
     */
    public static void preventCopyPaste(EditText editText) {
        editText.setLongClickable(false);
        editText.setTextIsSelectable(false);
        editText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        });
    }

    public static boolean validatePassword(String password) {
        return password != null && PASSWORD.matcher(password).matches();
    }

    /**
     * The password must follow the rules and the confirmation must repeat it.
     */
    public static boolean validatePassword(Context context, EditText password, EditText passwordConfirm) {
        String value = password.getText().toString();
        if (!validatePassword(value)) {
            password.setError(context.getString(R.string.profile_input_error_password), getErrorDrawable(context));
            return false;
        }
        if (!value.equals(passwordConfirm.getText().toString())) {
            passwordConfirm.setError(context.getString(R.string.profile_input_error_password_confirm), getErrorDrawable(context));
            return false;
        }
        return true;
    }

    public static boolean validatePhoneNumber(String code, String number) {
        return code != null && number != null && PHONE_CODE.matcher(code.trim()).matches()
                && PHONE_NUMBER.matcher(number.replaceAll("\\s", "")).matches();
    }

    /**
     * The search form: views in the order start address, start date, end address, end date. The
     * start is always required; the end only for a return trip, and only where it is shown.
     */
    public static boolean searchVerifyFields(List<View> views, boolean isOneWay, Context context) {
        boolean ok = true;
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            if (view == null || (i >= 2 && (isOneWay || view.getVisibility() != View.VISIBLE))) {
                continue;
            }
            EditText field = view instanceof EditText ? (EditText) view : (EditText) view.findViewById(R.id.et_date);
            if (field != null && isFieldEmpty(field)) {
                field.setError(context.getString(R.string.profile_input_error_required), getErrorDrawable(context));
                ok = false;
            }
        }
        return ok;
    }

    public static boolean verifyAutoCompleteCustomMandatory(ClearableAutoCompleteTextView view, Context context) {
        if (isFieldEmpty(view)) {
            view.setError(context.getString(R.string.profile_input_error_required), getErrorDrawable(context));
            return false;
        }
        view.setError(null, null);
        return true;
    }

    /**
     * A date must have been picked.
     */
    public static boolean verifyFormInputDateViewGenericMandatory(FormInputDateViewGeneric view, Context context) {
        if (view.getmSelectedDateTime() == null) {
            view.getEtDate().setError(context.getString(R.string.profile_input_error_required), getErrorDrawable(context));
            return false;
        }
        view.getEtDate().setError(null, null);
        return true;
    }
}
