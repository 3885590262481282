package com.selvivan.glide.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.selvivan.glide.R;

/**
 * The legal mentions: a scrolling text.
 */
public class LegalMentionsFragment extends BaseFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_legal_mentions, container, false);
    }

    @Override
    public Bundle getTrackingBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("pageTopCategory", "LegalMentions");
        bundle.putString("pageCategory", "LegalMentions");
        bundle.putString("screenName", "LegalMentions");
        return bundle;
    }
}
