package com.selvivan.glide.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.bluelinelabs.logansquare.LoganSquare;
import com.selvivan.glide.R;
import com.selvivan.glide.models.application.AppVersion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The update prompt the splash puts on top: a mandatory update cannot be put off nor left with
 * Back; a recommended one can.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UpdateAppActivityTest {

    private static Activity prompt(String updateType, String downloadLink) throws Exception {
        AppVersion version = LoganSquare.parse("{\"versionNumber\":\"2.5.0\",\"updateType\":\"" + updateType
                + "\",\"message\":\"A new version of the app is available.\",\"downloadLink\":\"" + downloadLink + "\"}", AppVersion.class);
        return Robolectric.buildActivity(UpdateAppActivity.class, new Intent().putExtra("appVersion", version)).setup().get();
    }

    @Test
    public void mandatoryUpdateLeavesOnlyTheUpdateButton() throws Exception {
        Activity prompt = prompt("MANDATORY", "https://downloads.example/glide.apk");
        assertEquals("A new version of the app is available.", ((TextView) prompt.findViewById(R.id.update_app_tv_message)).getText().toString());
        assertEquals(View.GONE, prompt.findViewById(R.id.update_app_btn_remind_me_later).getVisibility());
        prompt.onBackPressed();
        assertFalse(prompt.isFinishing());

        prompt.findViewById(R.id.update_app_btn_update_app).performClick();
        Intent download = shadowOf(prompt).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://downloads.example/glide.apk", download.getDataString());
    }

    @Test
    public void recommendedUpdateCanBePutOff() throws Exception {
        Activity prompt = prompt("RECOMMENDED", "https://downloads.example/glide.apk");
        prompt.findViewById(R.id.update_app_btn_remind_me_later).performClick();
        assertTrue(prompt.isFinishing());

        prompt = prompt("RECOMMENDED", "https://downloads.example/glide.apk");
        prompt.onBackPressed();
        assertTrue(prompt.isFinishing());
    }

    @Test
    public void withoutDownloadLinkThereIsNothingToOffer() throws Exception {
        assertTrue(prompt("MANDATORY", "").isFinishing());
    }
}
