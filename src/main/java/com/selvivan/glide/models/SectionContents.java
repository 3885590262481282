package com.selvivan.glide.models;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * One entry of a help section: a question and its answer.
 */
@JsonObject
public class SectionContents {

    @JsonField
    public String title;

    @JsonField
    public String content;

    public SectionContents() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
