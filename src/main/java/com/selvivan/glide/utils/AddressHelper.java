/*
 * Turns a device location into the app's Address model through the platform Geocoder.
 * reverseGeocoder asks for at most one match, and getAddressFromLocation takes the first result.
 * convertGoogleAddressToAppAddress then copies the street, number, postal code, country code, city
 * and coordinates into a new Address. A geocoder I/O failure or an empty result ends as null.
 */
package com.selvivan.glide.utils;

import android.content.Context;
import android.location.Geocoder;
import android.location.Location;

import com.selvivan.glide.models.account.Address;
import com.selvivan.glide.models.booking.Coordinates;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

public final class AddressHelper
{
    public static final int GEOCODER_MAX_RESULT = 1;

    /**
     * Returns null for null input. The formatted address is computed once, after the fields it is
     * built from have been set.
     */
    public static Address convertGoogleAddressToAppAddress(android.location.Address googleAddress)
    {
        if (googleAddress == null) {
            return null;
        }

        Address address = new Address();
        address.setStreetName(googleAddress.getThoroughfare());
        address.setStreetNumber(googleAddress.getSubThoroughfare());
        address.setPostalCode(googleAddress.getPostalCode());
        address.setCountry(googleAddress.getCountryCode());
        address.setCity(googleAddress.getLocality());

        // adds 'cached' address formatting
        address.setFormattedAddress(address.getAddressText());

        // adds coordinates
        address.setCoordinates(new Coordinates(googleAddress.getLatitude(), googleAddress.getLongitude()));

        return address;
    }

    public static Address getAddressFromLocation(final Context context, @Nonnull final Location location)
    {
        Address address = null;

        final List<android.location.Address> addresses = reverseGeocoder(context, location.getLatitude(), location.getLongitude());
        if (addresses != null && !addresses.isEmpty()) {
            // Only the first match is used, which is all reverseGeocoder requests.
            address = convertGoogleAddressToAppAddress(addresses.get(0));
        }
        return address;
    }

    /**
     * Returns null, not an empty list, when the lookup throws IOException, so callers must check
     * for both cases, as getAddressFromLocation does.
     */
    public static List<android.location.Address> reverseGeocoder(final Context context, final double latitude, final double longitude)
    {
        final Geocoder geocoder = new Geocoder(context, Locale.getDefault());

        List<android.location.Address> addresses = null;

        try {
            addresses = geocoder.getFromLocation(latitude, longitude, GEOCODER_MAX_RESULT);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return addresses;

    }

}
