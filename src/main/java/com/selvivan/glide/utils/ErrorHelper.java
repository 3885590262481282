/*
 * Turns failed Retrofit responses into the app's Error model, picks a localized message for it,
 * and can show that message in a dialog. Error bodies are parsed as JSON, with the HTTP code and
 * reason used as a fallback. Message selection looks up string resources named by the server's
 * error codes, then falls back through fixed messages to a generic one.
 */
package com.selvivan.glide.utils;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.selvivan.glide.R;
import com.selvivan.glide.adapter.DialogAdapter;
import com.selvivan.glide.models.booking.Error;

import retrofit2.Response;

public class ErrorHelper {

    public static final String LINE_BREAK = "\n\n";

    public static Error createError(final int errorStatus, final String message) {

        final Error result = new Error();
        result.setStatus(errorStatus);
        result.setMessage(message);

        return result;
    }

    @NonNull
    public static Error getErrorFromInputStream(final Response response) {

        Error error = null;
        if (response.errorBody() != null) {  // on error cases, reads the error from the error body
            error = ModelsHelper.loadFromJsonWithInputStream(Error.class, response.errorBody().byteStream());
        }

        // Also covers a null result from loading the body, so the method never returns null.
        if (error == null) {
            error = ErrorHelper.createError(response.code(), response.message());
        }

        return error;
    }

    public static String getErrorMessageFromError(final Context context, final Error error) {

        if (error == null) {
            return context.getString(R.string.unknown_api_error);
        }

        final int errorStatus = error.getStatus();
        // A 401 status returns at once, before the error code is translated.
        if (errorStatus == 401) {
            return context.getString(R.string.user_application_unauthorized);
        }

        // The server's error code is used as a string resource name. A missing resource gives
        // null, and the later fallbacks apply.
        String errorMessage = getTranslatedErrorMessage(context, error.getErrorCode());
        if (TextUtils.isEmpty(errorMessage)
                && ("timeout".equalsIgnoreCase(error.getMessage()) || "ConnectException".equalsIgnoreCase(error.getMessage()))) {
            errorMessage = context.getString(R.string.error_timeout);
        }

        if (null != error.getValidationErrors() && 0 < error.getValidationErrors().length) {
            String errorConcatenated = "";
            // Each validation key with a matching resource is appended, followed by a blank line,
            // and keys without one are skipped. For example, two matched keys give the first
            // message, a blank line, the second, and a blank line.
            for (final String validationError : error.getValidationErrors()) {
                final String validationErrorTranslation = getTranslatedErrorMessage(context, validationError);
                if (!TextUtils.isEmpty(validationErrorTranslation)) {
                    // We append the error message followed by a blank line.
                    errorConcatenated = errorConcatenated + validationErrorTranslation + LINE_BREAK;
                }
            }
            // Validation messages are only shown for a vehicle lock error
            if (!TextUtils.isEmpty(errorConcatenated) && Constants.VEHICLE_LOCK_CODE_ERROR.equals(error.getErrorCode())) {
                errorMessage = context.getString(R.string.vehicle_lock_finish_trip_code_error) + LINE_BREAK + errorConcatenated;
            }
        }

        if (TextUtils.isEmpty(errorMessage)) {
            if (errorStatus == 401) {
                errorMessage = context.getString(R.string.login_or_password_invalid_error);
            }
        }

        if (TextUtils.isEmpty(errorMessage)) {
            // A raw message passes through only when it equals the app's own network-unavailable
            // text; any other server message is not shown as-is.
            if (context.getString(R.string.error_network_not_available).equals(error.getMessage())) {
                errorMessage = error.getMessage();
            }
        }

        if (TextUtils.isEmpty(errorMessage)) {
            errorMessage = context.getString(R.string.unknown_api_error);
        }

        return errorMessage;
    }

    /**
     * Returns null for a null key, for an unknown resource name (identifier 0), or for any
     * exception during lookup.
     */
    public static String getTranslatedErrorMessage(final Context context, final String messageKey) {
        try {
            if (null != messageKey) {
                final int resourceId = context.getResources().getIdentifier(messageKey, "string", context.getPackageName());
                if (resourceId != 0) {
                    return context.getString(resourceId);
                }
            }
        } catch (final Exception e) {

        }
        return null;
    }

    public static void showErrorMessage(final Context context, final Error error)
    {
        // A screen left before its answer came has no context: nothing is shown, as in DialogAdapter
        if (context != null) {
            DialogAdapter.generateAndShowSimpleDialog(context, getErrorMessageFromError(context, error));
        }
    }

}
