package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * Price of a car-sharing booking, as the server computes it.
 */
@JsonObject
public class Cost {

    @JsonField
    public String currencySymbol;

    @JsonField
    public double estimatedPriceForDuration;

    /**
     * The price before the voucher's discount.
     */
    @JsonField
    public double estimatedPriceWithoutVoucher;

    @JsonField
    public double totalPriceIncludingTaxes;

    @JsonField
    public double safetyDepositAmount;

    @JsonField
    public double pricePerKm;

    @JsonField
    public int freeKmPerDay;

    public Cost() {
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public double getEstimatedPriceForDuration() {
        return estimatedPriceForDuration;
    }

    public double getEstimatedPriceWithoutVoucher() {
        return estimatedPriceWithoutVoucher;
    }

    public double getTotalPriceIncludingTaxes() {
        return totalPriceIncludingTaxes;
    }

    public double getSafetyDepositAmount() {
        return safetyDepositAmount;
    }

    public double getPricePerKm() {
        return pricePerKm;
    }

    public int getFreeKmPerDay() {
        return freeKmPerDay;
    }
}
