/*
 * A container that shows a picture loaded from a URL with Glide and displays a progress bar while
 * it loads. currentTarget holds the pending request so that a new URL or a local resource cancels
 * the earlier load first; otherwise a slow earlier load could finish later and overwrite the newer
 * image. Both load callbacks hide the progress bar, and a failure leaves the image blank.
 */
package com.selvivan.glide.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.selvivan.glide.R;

public class WebImageView extends RelativeLayout {

    public ImageView imageView;
    public ProgressBar progressBar;
    /**
     * Null until the first setImageUrl call; after that it holds the target of the latest URL
     * load.
     */
    private SimpleTarget<Bitmap> currentTarget;

    public WebImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public WebImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public WebImageView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflates the layout directly into this container, so the image and progress bar are
        // found among its own children.
        inflater.inflate(R.layout.ui_web_imageview, this);
        imageView = findViewById(R.id.imageView);
        progressBar = findViewById(R.id.progressBar);
    }

    public void clearImageTint() {
        // A null filter removes any tint set by setImageTint.
        imageView.setColorFilter(null);
    }

    public void setImageResource(@DrawableRes int resId) {
        // Cancels a pending URL load so it cannot replace this resource image when it finishes.
        Glide.with(getContext()).clear(currentTarget);
        progressBar.setVisibility(GONE);
        imageView.setImageResource(resId);
    }

    public void setImageTint(@ColorInt int tint) {
        imageView.setColorFilter(tint);
    }

    public void setImageUrl(String imageUrl) {
        // A null or empty URL does nothing: the current image, the progress bar and any pending
        // load are kept.
        if (!TextUtils.isEmpty(imageUrl)) {
            // Blanked so the previous picture does not show while the new one loads.
            imageView.setImageDrawable(null);
            progressBar.setVisibility(VISIBLE);
            // Clears any earlier Glide request of this view before the new load starts.
            Glide.with(getContext()).clear(currentTarget);
            // The bitmap is requested at 300 by 300 pixels instead of the view's size, and the
            // returned target is kept so the next load can cancel it.
            currentTarget = Glide.with(getContext()).asBitmap().apply(new RequestOptions().override(300, 300)).load(imageUrl).into(new SimpleTarget<Bitmap>() {
                @Override
                public void onLoadFailed(@Nullable final Drawable errorDrawable) {
                    super.onLoadFailed(errorDrawable);
                    // On failure the image stays blank rather than showing the error drawable.
                    getImageView(WebImageView.this).setImageDrawable(null);
                    getProgressBar(WebImageView.this).setVisibility(GONE);
                }

                @Override
                public void onResourceReady(@NonNull Bitmap resource, Transition<? super Bitmap> transition) {
                    getImageView(WebImageView.this).setImageBitmap(resource);
                    getProgressBar(WebImageView.this).setVisibility(GONE);
                }
            });
        }
    }

    /**
     * Static accessors that the anonymous Glide target uses to reach this view's children.
     */
    public static ImageView getImageView(final WebImageView webImageView) {
        return webImageView.imageView;
    }

    public static ProgressBar getProgressBar(final WebImageView webImageView) {
        return webImageView.progressBar;
    }
}
