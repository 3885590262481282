package com.selvivan.glide.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * Countries, dialling codes and currency symbols (profile form, prices).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, qualifiers = "fr-rFR")
public class CountryCodesTest {

    private final Context context = ApplicationProvider.getApplicationContext();

    @Test
    public void diallingCodes() {
        assertEquals("+33", CountryCodes.getPhoneCodeFromIsoCode("fr"));
        assertEquals("+55", CountryCodes.getPhoneCodeFromIsoCode("BR"));
        assertNull(CountryCodes.getPhoneCodeFromIsoCode("ZZ"));
        // no SIM: the locale's country
        assertEquals("+33", CountryCodes.getUserCountryPhoneCode(context));
    }

    @Test
    public void countryNamesInTheUsersLanguage() {
        assertEquals("Allemagne", CountryCodes.getCountryNameInCurrentLocale(context, "DE"));
        List<String> names = CountryCodes.getCountriesNames(context);
        assertTrue(names.contains("France"));
        assertTrue(names.indexOf("Allemagne") < names.indexOf("Espagne"));
    }

    @Test
    public void currencySymbols() {
        assertEquals("\u20ac", CountryCodes.getCurrencySymbol("EUR"));
        assertEquals("XYZ1", CountryCodes.getCurrencySymbol("XYZ1"));
    }
}
