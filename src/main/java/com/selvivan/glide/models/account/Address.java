/*
 * Postal address model mapped to JSON through LoganSquare annotations. equals and hashCode compare
 * its seven text fields, and getAddressText builds a one-line display string from street number,
 * street name and city, falling back to formattedAddress.
 */
package com.selvivan.glide.models.account;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;
import com.selvivan.glide.models.booking.Coordinates;

import java.util.Objects;

@JsonObject
public class Address {

    @JsonField
    public String streetNumber;

    @JsonField
    public String streetName;

    @JsonField
    public String city;

    @JsonField
    public String postalCode;

    @JsonField
    public String country;

    @JsonField
    public String countryCode;

    @JsonField
    public String formattedAddress;

    /**
     * This field has no JsonField annotation, so it is neither read from nor written to JSON, and
     * only its setter fills it.
     */
    public String formattedAddressAttributed;

    /**
     * coordinates is left out of equals, hashCode and toString.
     */
    @JsonField
    public Coordinates coordinates;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // The exact class check makes an instance of any subclass unequal even to an Address with
        // identical fields.
        if (!(o instanceof Address) || o.getClass() != Address.class) {
            return false;
        }

        Address address = (Address) o;

        if (!Objects.equals(streetNumber, address.streetNumber)) {
            return false;
        }
        if (!Objects.equals(streetName, address.streetName)) {
            return false;
        }
        if (!Objects.equals(city, address.city)) {
            return false;
        }
        if (!Objects.equals(postalCode, address.postalCode)) {
            return false;
        }
        if (!Objects.equals(country, address.country)) {
            return false;
        }
        if (!Objects.equals(countryCode, address.countryCode)) {
            return false;
        }
        // coordinates and formattedAddressAttributed are not compared, so two addresses that
        // differ only there are equal.
        return Objects.equals(formattedAddress, address.formattedAddress);
    }

    public String getAddressText() {

        // Joins the non-empty parts in the order street number, street name, city, using single
        // spaces and skipping empty or null parts so no double spaces appear. Example: number
        // "12", empty name and city "X" give "12 X". When all three are empty it returns
        // formattedAddress, which may be null.
        String strAddress = "";

        if (!TextUtils.isEmpty(streetNumber)) {
            strAddress += streetNumber;
        }

        if (!TextUtils.isEmpty(streetName)) {
            if (!TextUtils.isEmpty(strAddress)) {
                strAddress += " ";
            }
            strAddress += streetName;
        }

        if (!TextUtils.isEmpty(city)) {
            if (!TextUtils.isEmpty(strAddress)) {
                strAddress += " ";
            }
            strAddress += city;
        }

        if (TextUtils.isEmpty(strAddress)) {
            strAddress = formattedAddress;
        }

        return strAddress;
    }

    public String getCity() {
        return city;
    }

    public Coordinates getCoordinates() {
        return coordinates;
    }

    public String getCountry() {
        return country;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getFormattedAddress() {
        return formattedAddress;
    }

    public String getFormattedAddressAttributed() {
        return formattedAddressAttributed;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getStreetName() {
        return streetName;
    }

    public String getStreetNumber() {
        return streetNumber;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the seven fields that equals compares, which keeps the two methods
        // consistent.
        return Objects.hash(streetNumber, streetName, city, postalCode, country, countryCode, formattedAddress);
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCoordinates(Coordinates coordinates) {
        this.coordinates = coordinates;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setFormattedAddress(String formattedAddress) {
        this.formattedAddress = formattedAddress;
    }

    public void setFormattedAddressAttributed(String formattedAddressAttributed) {
        this.formattedAddressAttributed = formattedAddressAttributed;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setStreetName(String streetName) {
        this.streetName = streetName;
    }

    public void setStreetNumber(String streetNumber) {
        this.streetNumber = streetNumber;
    }

    @Override
    @NonNull
    public String toString() {
        // coordinates and formattedAddressAttributed are left out of this text.
        return "Address{" +
                "streetNumber='" + streetNumber + '\'' +
                ", streetName='" + streetName + '\'' +
                ", city='" + city + '\'' +
                ", postalCode='" + postalCode + '\'' +
                ", country='" + country + '\'' +
                ", countryCode='" + countryCode + '\'' +
                ", formattedAddress='" + formattedAddress + '\'' +
                '}';
    }
}
