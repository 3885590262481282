package com.selvivan.glide.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

/**
 * Countries, their dialling codes (from libphonenumber's region table) and currency symbols.
 */
public final class CountryCodes {

    private CountryCodes() {
    }

    /**
     * The symbol of an ISO 4217 currency code in the current locale ("EUR" gives "€"); an unknown
     * code is returned as it is.
     */
    public static String getCurrencySymbol(String currencyCode) {
        try {
            return Currency.getInstance(currencyCode.trim().toUpperCase(Locale.ROOT)).getSymbol(Locale.getDefault());
        } catch (IllegalArgumentException | NullPointerException e) {
            return currencyCode;
        }
    }

    /**
     * The names of all ISO countries in the current locale, sorted alphabetically.
     */
    public static List<String> getCountriesNames(Context context) {
        Locale locale = currentLocale(context);
        List<String> names = new ArrayList<>();
        for (String iso : Locale.getISOCountries()) {
            String name = new Locale("", iso).getDisplayCountry(locale);
            if (!TextUtils.isEmpty(name)) {
                names.add(name);
            }
        }
        Collections.sort(names, Collator.getInstance(locale));
        return names;
    }

    public static String getCountryNameInCurrentLocale(Context context, String isoCountryCode) {
        return new Locale("", isoCountryCode.toUpperCase(Locale.ROOT)).getDisplayCountry(currentLocale(context));
    }

    /**
     * The dialling code of a country ("FR" gives "+33"), or null for an unknown country.
     */
    public static String getPhoneCodeFromIsoCode(String isoCountryCode) {
        if (TextUtils.isEmpty(isoCountryCode)) {
            return null;
        }
        int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(isoCountryCode.toUpperCase(Locale.ROOT));
        return code == 0 ? null : "+" + code;
    }

    /**
     * The dialling code of the user's country: the SIM's or the network's, else the locale's.
     */
    public static String getUserCountryPhoneCode(Context context) {
        String iso = null;
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            iso = !TextUtils.isEmpty(telephony.getSimCountryIso()) ? telephony.getSimCountryIso() : telephony.getNetworkCountryIso();
        }
        String code = getPhoneCodeFromIsoCode(iso);
        return code != null ? code : getPhoneCodeFromIsoCode(currentLocale(context).getCountry());
    }

    private static Locale currentLocale(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0);
    }
}
