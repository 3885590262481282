/*
 * Shows a ride-sharing owner's name, email and phone plus a free-text comment inside a section
 * that the title collapses and expands. init fills the fields, hides each one that is empty, and
 * makes the email and phone open the mail composer or the dialer. The whole widget is hidden when
 * there is neither an owner nor a comment.
 */
package com.selvivan.glide.views;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.selvivan.glide.R;
import com.selvivan.glide.models.booking.Owner;
import com.selvivan.glide.utils.ThemeUtils;

/**
 * Widget for Ride Sharing Info
 */
public class RideSharingInfoView extends LinearLayout {

    public TextView tvTitle;
    public View layoutContent;
    public TextView tvOwnerName;
    public TextView tvOwnerEmail;
    public TextView tvOwnerPhone;
    public TextView tvComment;
    public View layoutComment;

    public RideSharingInfoView(Context context) {
        super(context);
        inflate(context);
    }

    public RideSharingInfoView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        inflate(context);
    }

    public RideSharingInfoView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public RideSharingInfoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        inflate(context);
    }

    /**
     * Attaches the layout, caches the child views and wires the title toggle; every constructor
     * runs this before init can be called.
     */
    private void inflate(Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_ride_sharing_info, this, true);
        tvTitle = (TextView) findViewById(R.id.tv_ride_sharing_title);
        layoutContent = findViewById(R.id.layout_ride_sharing_content);
        tvOwnerName = (TextView) findViewById(R.id.tv_ride_sharing_owner_name);
        tvOwnerEmail = (TextView) findViewById(R.id.tv_ride_sharing_owner_email);
        tvOwnerPhone = (TextView) findViewById(R.id.tv_ride_sharing_owner_phone);
        tvComment = (TextView) findViewById(R.id.tv_ride_sharing_comment);
        layoutComment = findViewById(R.id.layout_ride_sharing_comment);

        tvTitle.setOnClickListener(v -> {
            layoutContent.setVisibility(layoutContent.getVisibility() == VISIBLE ? GONE : VISIBLE);
            // The arrow is chosen after the toggle, so it shows up when the content is now visible
            // and down when it is hidden.
            int tintedDrawableRes = layoutContent.getVisibility() == VISIBLE ? R.drawable.ic_keyboard_arrow_up_dark_grey_24dp
                    : R.drawable.ic_keyboard_arrow_down_dark_grey_24dp;
            tvTitle.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                    ThemeUtils.getTintedDrawableFromRes(getContext(), tintedDrawableRes), null);
        });
    }

    /**
     * When owner is null, the name, email and phone views are not updated, and only the comment
     * and the widget's own visibility change.
     */
    public void init(Owner owner, String comment) {
        if (owner != null) {
            String firstname = owner.getFirstname() != null ? owner.getFirstname() : "";
            String lastname = owner.getLastname() != null ? owner.getLastname() : "";
            // Trimming removes the joining space when one part is missing, e.g. first name "Ana"
            // with no last name gives "Ana". With both missing the result is empty and the name
            // row is hidden.
            String ownerName = (firstname + " " + lastname).trim();
            tvOwnerName.setText(ownerName);
            tvOwnerName.setVisibility(TextUtils.isEmpty(ownerName) ? GONE : VISIBLE);

            String ownerEmail = owner.getEmail();
            tvOwnerEmail.setText(ownerEmail);
            if (!TextUtils.isEmpty(ownerEmail)) {
                tvOwnerEmail.setVisibility(VISIBLE);
                tvOwnerEmail.setOnClickListener(v -> {
                    // The address is read from the tapped view's text at click time rather than
                    // captured from the owner.
                    final String uriText = "mailto:" + ((TextView) v).getText().toString();
                    // ACTION_SENDTO with a mailto URI is answered only by apps that handle email.
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse(uriText));
                    try {
                        getContext().startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        // Do nothing.
                    }
                });
            } else {
                tvOwnerEmail.setVisibility(GONE);
            }

            // A null phone-number object yields null, which hides the phone row.
            String ownerPhone = owner.getPhoneNumber() != null ? owner.getPhoneNumber().getFullNumber() : null;
            tvOwnerPhone.setText(ownerPhone);
            if (!TextUtils.isEmpty(ownerPhone)) {
                tvOwnerPhone.setVisibility(VISIBLE);
                tvOwnerPhone.setOnClickListener(v -> {
                    try {
                        // ACTION_DIAL opens the dialer with the number filled in but places no
                        // call.
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + ((TextView) v).getText().toString()));
                        getContext().startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        // Do nothing.
                    }
                });
            } else {
                tvOwnerPhone.setVisibility(GONE);
            }
        }

        tvComment.setText(comment);
        layoutComment.setVisibility(TextUtils.isEmpty(comment) ? GONE : VISIBLE);

        // The widget stays visible if an owner was given, even when all of the owner's fields
        // turned out empty.
        setVisibility(owner != null || !TextUtils.isEmpty(comment) ? VISIBLE : GONE);
    }
}
