package com.selvivan.glide.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.selvivan.glide.R;

/**
 * One page of an in-app message: title, description and an optional image (arguments "title",
 * "description", "imageUrl"). The last page ("isLast") has the button that closes the message.
 */
public class InAppMessagePageFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_in_app_message_page, container, false);
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        ((TextView) view.findViewById(R.id.tv_in_app_message_title)).setText(args.getString("title"));
        ((TextView) view.findViewById(R.id.tv_in_app_message_description)).setText(args.getString("description"));

        ImageView image = view.findViewById(R.id.iv_in_app_message);
        String imageUrl = args.getString("imageUrl");
        if (TextUtils.isEmpty(imageUrl)) {
            image.setVisibility(View.GONE);
        } else {
            Glide.with(this).load(imageUrl).into(image);
        }

        View close = view.findViewById(R.id.btn_in_app_message_close);
        close.setVisibility(args.getBoolean("isLast", false) ? View.VISIBLE : View.GONE);
        close.setOnClickListener(v -> requireActivity().finish());
        return view;
    }
}
