package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * A file stored on the server: its id and, when read back, its content in base64.
 */
@JsonObject
public class File {

    @JsonField
    public String id;

    @JsonField
    public String content;

    public File() {
    }

    public String getId() {
        return id;
    }

    public String getContent() {
        return content;
    }
}
