/*
 * Maps SearchBookingResult to and from JSON by delegating every field to the AbstractBooking
 * mapper, so the JSON shape is exactly that of the parent's annotated fields. The subclass's own
 * fromFlexibleSearch has no JsonField annotation and is never read or written here.
 */
package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class SearchBookingResult$$JsonObjectMapper extends JsonMapper<SearchBookingResult> {
    public static final JsonMapper<AbstractBooking> parentObjectMapper = LoganSquare.mapperFor(AbstractBooking.class);

    @Override
    public SearchBookingResult parse(JsonParser jsonParser) throws IOException {
        SearchBookingResult instance = new SearchBookingResult();
        if (jsonParser.getCurrentToken() == null) {
            jsonParser.nextToken();
        }
        if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
            jsonParser.skipChildren();
            return null;
        }
        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jsonParser.getCurrentName();
            jsonParser.nextToken();
            parseField(instance, fieldName, jsonParser);
            jsonParser.skipChildren();
        }
        return instance;
    }

    @Override
    public void parseField(SearchBookingResult instance, String fieldName, JsonParser jsonParser) throws IOException {
        // The subclass instance is handed to the parent mapper, which sets the fields it inherits.
        parentObjectMapper.parseField(instance, fieldName, jsonParser);
    }

    @Override
    public void serialize(SearchBookingResult object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
        if (writeStartAndEnd) {
            jsonGenerator.writeStartObject();
        }
        // false makes the parent write only its fields, because the braces are written here when
        // writeStartAndEnd is true; passing true would emit a second pair of braces.
        parentObjectMapper.serialize(object, jsonGenerator, false);
        if (writeStartAndEnd) {
            jsonGenerator.writeEndObject();
        }
    }
}
