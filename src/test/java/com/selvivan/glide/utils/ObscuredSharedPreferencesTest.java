package com.selvivan.glide.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The session (token, password, member) is kept in these preferences: readable back, never in
 * clear on disk.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ObscuredSharedPreferencesTest {

    @Test
    public void valuesAreStoredObscuredAndReadBack() {
        Context context = ApplicationProvider.getApplicationContext();
        ObscuredSharedPreferences preferences = ObscuredSharedPreferences.getPrefs(context, "GlideSharedPreferences", Context.MODE_PRIVATE);

        preferences.edit().putString("password", "Glide-2024").putBoolean("flag", true).apply();

        SharedPreferences raw = context.getSharedPreferences("GlideSharedPreferences", Context.MODE_PRIVATE);
        assertFalse(raw.getAll().toString().contains("Glide-2024"));
        assertFalse("true".equals(raw.getString("flag", null)));
        // Another instance (the next start of the app) reads them back.
        ObscuredSharedPreferences reopened = ObscuredSharedPreferences.getPrefs(context, "GlideSharedPreferences", Context.MODE_PRIVATE);
        assertEquals("Glide-2024", reopened.getString("password", null));
        assertTrue(reopened.getBoolean("flag", false));

        reopened.edit().putString("password", null).apply();
        assertNull(preferences.getString("password", null));
        raw.edit().putString("password", "written in clear").apply();
        assertEquals("default", preferences.getString("password", "default"));
    }
}
