package com.selvivan.glide.utils.compressor;

import android.content.Context;

/**
 * The image compressor under the name the app imports: the served id.zelory compressor, which
 * samples a picture down by halves while both sides stay above the maximum size, turns it upright
 * and writes it at the quality and in the format set.
 */
public class Compressor extends id.zelory.compressor.Compressor {

    public Compressor(Context context) {
        super(context);
    }
}
