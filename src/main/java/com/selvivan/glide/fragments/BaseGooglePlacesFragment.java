package com.selvivan.glide.fragments;

import android.content.Context;
import android.location.Geocoder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;

import com.selvivan.glide.adapter.ListAddressAdapter;
import com.selvivan.glide.models.account.Address;
import com.selvivan.glide.utils.AddressHelper;
import com.selvivan.glide.views.ClearableAutoCompleteTextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Base of the fragments with an address field: the typed text is looked up with the platform
 * geocoder (Google's on a device), and the addresses it finds become the field's suggestions, in
 * a ListAddressAdapter of Address items whose matching part is in bold.
 */
public class BaseGooglePlacesFragment extends BaseFragment {

    /** How many addresses are offered for one text. */
    public static final int MAX_SUGGESTIONS = 5;

    public Geocoder geocoder;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (geocoder == null) {
            geocoder = new Geocoder(context, getCurrentLocale());
        }
    }

    /**
     * Suggestions for a field that is not a search leg (profile address, ride sharing stop).
     */
    public void loadAddressSuggestions(ClearableAutoCompleteTextView autoCompleteTextView) {
        loadAddressSuggestions(autoCompleteTextView, true, false);
    }

    /**
     * Looks the field's text up and shows what is found in its drop-down. A search leg's adapter
     * is created for that leg and trip type, so a picked address goes to the right place of the
     * search. Results that come back after the text changed are dropped.
     */
    public void loadAddressSuggestions(final ClearableAutoCompleteTextView autoCompleteTextView, final boolean isSearchFrom, final boolean isOneWay) {
        final String query = autoCompleteTextView.getText().toString().trim();
        if (geocoder == null || TextUtils.isEmpty(query) || !Geocoder.isPresent()) {
            return;
        }
        GeocodeResult result = found -> mainHandler.post(() -> {
            if (!isAdded() || !query.equals(autoCompleteTextView.getText().toString().trim())) {
                return;
            }
            List<Address> addresses = new ArrayList<>();
            for (android.location.Address googleAddress : found) {
                Address address = AddressHelper.convertGoogleAddressToAppAddress(googleAddress);
                if (address != null && !TextUtils.isEmpty(address.getFormattedAddress())) {
                    address.setFormattedAddressAttributed(boldMatch(address.getFormattedAddress(), query));
                    addresses.add(address);
                }
            }
            ListAddressAdapter adapter;
            if (autoCompleteTextView.getAdapter() instanceof ListAddressAdapter) {
                adapter = (ListAddressAdapter) autoCompleteTextView.getAdapter();
                adapter.updateList(addresses, null);
                adapter.notifyDataSetChanged();
            } else {
                adapter = new ListAddressAdapter(isSearchFrom, !isOneWay);
                adapter.updateList(addresses, null);
                autoCompleteTextView.setAdapter(adapter);
            }
            if (!addresses.isEmpty() && autoCompleteTextView.getWindowToken() != null) {
                autoCompleteTextView.showDropDown();
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            geocoder.getFromLocationName(query, MAX_SUGGESTIONS, new Geocoder.GeocodeListener() {
                @Override
                public void onGeocode(@NonNull List<android.location.Address> addresses) {
                    result.found(addresses);
                }

                @Override
                public void onError(String errorMessage) {
                    // no suggestion: the field keeps what it showed
                }
            });
        } else {
            new Thread(() -> {
                try {
                    List<android.location.Address> addresses = geocoder.getFromLocationName(query, MAX_SUGGESTIONS);
                    if (addresses != null) {
                        result.found(addresses);
                    }
                } catch (IOException | IllegalArgumentException e) {
                    // no network or no geocoding backend: no suggestion
                }
            }, "address-suggestions").start();
        }
    }

    private interface GeocodeResult {
        void found(List<android.location.Address> addresses);
    }

    /** The address as HTML, with the part that matches the typed text in bold. */
    private static String boldMatch(String formattedAddress, String query) {
        int index = formattedAddress.toLowerCase(Locale.ROOT).indexOf(query.toLowerCase(Locale.ROOT));
        if (index < 0) {
            return TextUtils.htmlEncode(formattedAddress);
        }
        int end = index + query.length();
        return TextUtils.htmlEncode(formattedAddress.substring(0, index))
                + "<b>" + TextUtils.htmlEncode(formattedAddress.substring(index, end)) + "</b>"
                + TextUtils.htmlEncode(formattedAddress.substring(end));
    }

    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** The locale the app's texts are shown in. */
    public Locale getCurrentLocale() {
        Context context = getContext();
        if (context == null) {
            return Locale.getDefault();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.getResources().getConfiguration().getLocales().get(0);
        }
        return context.getResources().getConfiguration().locale;
    }
}
