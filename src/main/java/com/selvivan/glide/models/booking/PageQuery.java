package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * One page of a list: page number from 1, and page size.
 */
@JsonObject
public class PageQuery {

    @JsonField
    public int page;

    @JsonField
    public int size;

    public PageQuery() {
    }

    public PageQuery(int page, int size) {
        this.page = page;
        this.size = size;
    }
}
