package com.selvivan.glide.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import com.selvivan.glide.R;
import com.selvivan.glide.adapter.TutorialPagerAdapter;

import me.relex.circleindicator.CircleIndicator;

/**
 * The first-login tutorial: its pages in a pager with a position indicator. A page's quit button
 * hands back to MainActivity.continueAfterTutorial.
 */
public class TutorialFragment extends BaseFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tutorial, container, false);
        ViewPager viewPager = view.findViewById(R.id.vp_tutorial);
        viewPager.setAdapter(new TutorialPagerAdapter(getChildFragmentManager()));
        CircleIndicator indicator = view.findViewById(R.id.ci_tutorial);
        indicator.setViewPager(viewPager);
        return view;
    }

    @Override
    public Bundle getTrackingBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("pageTopCategory", "Tutorial");
        bundle.putString("pageCategory", "Tutorial");
        bundle.putString("screenName", "Tutorial");
        return bundle;
    }
}
