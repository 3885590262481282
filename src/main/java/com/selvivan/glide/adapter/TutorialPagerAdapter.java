/*
 * Supplies a fixed five-page tutorial pager, each page a TutorialPageFragment whose arguments
 * carry its position and whether it is the last page. Fragments are created on first request and
 * cached in an array, so later calls return the same instance.
 */
package com.selvivan.glide.adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.selvivan.glide.fragments.TutorialPageFragment;

public class TutorialPagerAdapter extends FragmentPagerAdapter {
    public static final String TAG_LAST_PAGE = "isLastPage";
    public static final String TAG_POSITION = "position";
    public static final int TUTORIAL_PAGES_NUMBER = 5;
    /**
     * Cache indexed by page position; its length must match getCount.
     */
    public Fragment[] fragments = new Fragment[TUTORIAL_PAGES_NUMBER];

    public TutorialPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Bundle bundle = new Bundle();
        // Only position 4 (TUTORIAL_PAGES_NUMBER - 1) gets true.
        bundle.putBoolean(TAG_LAST_PAGE, position == TUTORIAL_PAGES_NUMBER - 1);
        bundle.putInt(TAG_POSITION, position);

        // The bundle is built on every call but applied only when the page is first created.
        if (fragments[position] == null) {
            fragments[position] = new TutorialPageFragment();
            fragments[position].setArguments(bundle);
        }
        return fragments[position];
    }

    @Override
    public int getCount() {
        return TUTORIAL_PAGES_NUMBER;
    }
}
