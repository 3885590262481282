/*
 * Kinds of notification, each tied to a string resource for display, with a LoganSquare converter
 * that maps JSON text to a constant by its exact name.
 */
package com.selvivan.glide.models.notification;

import android.content.res.Resources;

import com.bluelinelabs.logansquare.typeconverters.StringBasedTypeConverter;
import com.selvivan.glide.R;

public enum NotificationType {
	CAR_SHARING_EVALUATION(R.string.notification_car_sharing),
	FINE(R.string.notification_fine);

	public int resId;

	public static class EnumConverter extends StringBasedTypeConverter<NotificationType> {

		@Override
		public NotificationType getFromString(String string) {
			// valueOf needs the exact constant name, so "fine" or an unknown value throws
			// IllegalArgumentException.
			return NotificationType.valueOf(string);
		}

		@Override
		public String convertToString(NotificationType object) {
			return object.toString();
		}
	}

	NotificationType(int resId) {
		this.resId = resId;
	}

	public String stringify(Resources resources) {
		final String defaultValue = resources.getString(resId);
		// If the resource resolves to an empty string, the constant name, such as FINE, is
		// returned instead.
		return "".equals(defaultValue) ? this.name() : defaultValue;
	}
}
