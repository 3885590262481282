/*
 * Holds a previewed price as one double, compared by value.
 */
package com.selvivan.glide.models.booking;

import androidx.annotation.NonNull;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.util.Objects;

@JsonObject
public class PricePreview {

	@JsonField
	public double newPrice;

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || PricePreview.class != obj.getClass()) {
			return false;
		}
		final PricePreview pricePreview = (PricePreview) obj;

		// Objects.equals boxes both doubles and uses Double.equals, under which NaN equals NaN and
		// 0.0 differs from -0.0.
		return Objects.equals(this.newPrice, pricePreview.newPrice);
	}

	public double getNewPrice() {
		return this.newPrice;
	}

	@Override
	public int hashCode() {
		// Hashes the boxed value, matching the Double-based comparison in equals.
		return Objects.hash(this.newPrice);
	}

	public void setNewPrice(double newPrice) {
		this.newPrice = newPrice;
	}

	@NonNull
	@Override
	public String toString() {
		return "PricePreview{" +
				", newPrice='" + newPrice +
				'}';
	}
}
