package com.selvivan.glide.adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.selvivan.glide.fragments.InAppMessagePageFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter used by a ViewPager showing one page per in-app message entry.
 */

public class InAppMessagePagerAdapter extends FragmentPagerAdapter {

    /**
     * Each entry becomes one page. When null, there are no pages.
     */
    public JSONArray content;

    /**
     * Creates the adapter.
     *
     * @param fm {@link FragmentManager} instance.
     */
    public InAppMessagePagerAdapter(FragmentManager fm, JSONArray content) {
        super(fm);
        this.content = content;
    }


    /**
     * Get the number of {@link Fragment} that should be displayed in the {@link ViewPager}.
     */
    @Override
    public int getCount() {
        return content != null ? content.length() : 0;
    }

    /**
     * Get the {@link Fragment} for the given index inside this {@link ViewPager}.
     *
     * @param index the position in the {@link ViewPager}.
     * @return the {@link Fragment}.
     */
    @Override
    public Fragment getItem(int index) {

        // Create the desired fragment and give it its arguments.
        Fragment fragment = new InAppMessagePageFragment();
        Bundle bundle = new Bundle();

        try {


            // A missing key throws and stops filling the bundle. For example, with "description"
            // missing, only position, isLast and title are set.
            JSONObject item = content.getJSONObject(index);
            bundle.putInt("position", index);
            // With 3 entries, only index 2 is marked last.
            bundle.putBoolean("isLast", index == content.length() - 1);
            bundle.putString("title", item.getString("title"));
            bundle.putString("description", item.getString("description"));
            bundle.putString("imageUrl", item.getString("image"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Arguments are set even after a parse failure, so the fragment always receives what was
        // filled.
        fragment.setArguments(bundle);

        return fragment;
    }
}
