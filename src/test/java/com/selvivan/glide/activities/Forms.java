package com.selvivan.glide.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;

import androidx.test.core.app.ApplicationProvider;

import com.selvivan.glide.Screens;
import com.selvivan.glide.models.account.Member;
import com.selvivan.glide.models.booking.Error;
import com.selvivan.glide.network.ApiService;
import com.selvivan.glide.views.FileInputView;
import com.selvivan.glide.views.FormInputDateView;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.Consumer;

/**
 * What the member does in the account forms: picks a date in the date dialog, a picture in the
 * gallery for a picture field; and what the server answers a request.
 */
final class Forms {

    private Forms() {
    }

    /** Opens the field's date dialog, turns it to that day (month 1-12) and confirms it. */
    static void pickDate(FormInputDateView field, int year, int month, int day) {
        field.getEtDate().performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month - 1, day);
        confirm(dialog);
    }

    /** Taps the dialog's positive button. */
    static void confirm(android.app.Dialog dialog) {
        (dialog instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A camera-sized photo (JPEG) in the device's pictures. */
    static File photo(int width, int height) throws IOException {
        File file = File.createTempFile("gallery", ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 90, 160));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /** Taps the picture field, and in the chooser that opens picks this photo of the gallery. */
    static void pickPicture(Activity screen, FileInputView field, File photo) {
        ((Button) field.findViewById(com.selvivan.glide.R.id.file_custom_field_btn_image)).performClick();
        ShadowActivity shadow = shadowOf(screen);
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    /** A member who has just signed up (not checked yet: no licence, no card), signed in. */
    static Member newMember(String login) {
        Member member = new Member();
        member.setLogin(login);
        member.setPassword("New-Pass-2025");
        member.setCompanyId("company-1");
        member.setFirstName("Robin");
        member.setLastName("Newman");
        Context context = ApplicationProvider.getApplicationContext();
        assertNotNull(Bookings.<Member>api(callback -> ApiService.getInstance(context).registerMember(member, callback)));
        return AppSession.signIn(login, "New-Pass-2025");
    }

    /** What the server answers the request the call makes; null when it refuses it. */
    static <T> T answer(Consumer<ApiService.ApiResult<T>> call) {
        final Object[] result = new Object[1];
        final boolean[] done = new boolean[1];
        call.accept(new ApiService.ApiResult<T>() {
            @Override
            public void success(T data) {
                result[0] = data;
                done[0] = true;
            }

            @Override
            public void error(Error error) {
                result[0] = error;
                done[0] = true;
            }
        });
        assertTrue(Screens.waitFor(() -> done[0], 10000));
        @SuppressWarnings("unchecked")
        T data = result[0] instanceof Error ? null : (T) result[0];
        return data;
    }
}
