package com.selvivan.glide.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.selvivan.glide.R;

/**
 * The app's look in one place: its theme, the colours and drawables its theme attributes name,
 * the font assets, and the icons of the map and of notifications.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * Applies the app theme; called by the base activities before they set their content view.
     */
    public static void chooseActivityTheme(Activity activity) {
        activity.setTheme(R.style.AppTheme);
    }

    public static String getAppName(Context context) {
        return context.getString(R.string.app_name);
    }

    @ColorInt
    public static int getPrimaryColor(Context context) {
        return getColorFromAttribute(context, R.attr.colorPrimary);
    }

    /**
     * The colour the current theme gives to the attribute (a colour value or a colour resource).
     */
    @ColorInt
    public static int getColorFromAttribute(Context context, @AttrRes int attribute) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attribute, value, true);
        if (value.resourceId != 0) {
            return ContextCompat.getColor(context, value.resourceId);
        }
        return value.data;
    }

    public static Drawable getDrawableFromAttribute(Context context, @AttrRes int attribute) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attribute, value, true);
        return value.resourceId != 0 ? ContextCompat.getDrawable(context, value.resourceId) : null;
    }

    /**
     * The drawable, tinted with the primary colour; the resource's own drawable is left as it is.
     */
    public static Drawable getTintedDrawableFromRes(Context context, @DrawableRes int drawableRes) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        if (drawable == null) {
            return null;
        }
        drawable = DrawableCompat.wrap(drawable).mutate();
        DrawableCompat.setTint(drawable, getPrimaryColor(context));
        return drawable;
    }

    public static Bitmap getTintedBitmapFromRes(Context context, @DrawableRes int drawableRes) {
        Drawable drawable = getTintedDrawableFromRes(context, drawableRes);
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The asset path of the regular font, as a string resource.
     */
    @StringRes
    public static int getFontPathRegular() {
        return R.string.font_path_regular;
    }

    @StringRes
    public static int getFontPathBold() {
        return R.string.font_path_bold;
    }

    @DrawableRes
    public static int getMapMarker() {
        return R.drawable.ic_map_marker;
    }

    @DrawableRes
    public static int getNotificationIcon() {
        return R.drawable.ic_notification;
    }

    @ColorRes
    public static int getNotificationTinColor() {
        return R.color.colorPrimary;
    }

    /**
     * The expanded layout of the survey notification; it holds {@code R.id.tv_title}.
     */
    @LayoutRes
    public static int getNotificationCustomLayout() {
        return R.layout.layout_notification;
    }
}
