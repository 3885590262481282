package com.selvivan.glide.models;

import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * One entry of a help section.
 */
@JsonObject
public class SectionContents {

    public SectionContents() {
    }
}
