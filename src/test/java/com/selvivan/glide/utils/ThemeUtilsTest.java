package com.selvivan.glide.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.ContextThemeWrapper;

import androidx.core.content.ContextCompat;
import androidx.test.core.app.ApplicationProvider;

import com.selvivan.glide.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app theme gives every attribute the screens read, and the fonts it names are shipped.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemeUtilsTest {

    private final Context context = new ContextThemeWrapper(ApplicationProvider.getApplicationContext(), R.style.AppTheme);

    @Test
    public void themeAttributesResolve() {
        assertEquals(ContextCompat.getColor(context, R.color.colorPrimary), ThemeUtils.getPrimaryColor(context));
        assertEquals(ContextCompat.getColor(context, R.color.black_darkest), ThemeUtils.getColorFromAttribute(context, R.attr.glide_default_text_color));
        assertEquals(ContextCompat.getColor(context, R.color.white), ThemeUtils.getColorFromAttribute(context, R.attr.glide_control_text_color));
        assertEquals(ContextCompat.getColor(context, R.color.white), ThemeUtils.getColorFromAttribute(context, R.attr.glide_default_background_color));
        assertEquals(ContextCompat.getColor(context, R.color.colorPrimary), ThemeUtils.getColorFromAttribute(context, R.attr.glide_button_and_action_bar_background));
        for (int attr : new int[]{R.attr.glide_tutorial_ic_join_club, R.attr.glide_tutorial_ic_book_ride,
                R.attr.glide_tutorial_ic_enjoy_trip, R.attr.glide_tutorial_ic_finish_trip, R.attr.glide_tutorial_ic_rate_trip}) {
            assertNotNull(ThemeUtils.getDrawableFromAttribute(context, attr));
        }
    }

    @Test
    public void tintedIconsAndFonts() {
        Bitmap marker = ThemeUtils.getTintedBitmapFromRes(context, R.drawable.ic_date_black_24dp);
        assertEquals(ThemeUtils.getPrimaryColor(context), marker.getPixel(marker.getWidth() / 2, marker.getHeight() / 2));
        assertNotNull(Typeface.createFromAsset(context.getAssets(), context.getString(ThemeUtils.getFontPathRegular())));
        assertNotNull(Typeface.createFromAsset(context.getAssets(), context.getString(ThemeUtils.getFontPathBold())));
    }
}
