package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads and writes MemberBookingsResponse JSON. Absent keys leave fields at their
 * defaults, unknown keys are skipped, and null strings and objects are left out when writing.
 */
public final class MemberBookingsResponse$$JsonObjectMapper extends JsonMapper<MemberBookingsResponse> {
    public static final JsonMapper<Booking> COM_SELVIVAN_GLIDE_MODELS_BOOKING_BOOKING__JSONOBJECTMAPPER = LoganSquare.mapperFor(Booking.class);

    @Override
    public MemberBookingsResponse parse(JsonParser jsonParser) throws IOException {
        MemberBookingsResponse instance = new MemberBookingsResponse();
        if (jsonParser.getCurrentToken() == null) {
            jsonParser.nextToken();
        }
        // A JSON null or any non-object value gives null.
        if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
            jsonParser.skipChildren();
            return null;
        }
        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jsonParser.getCurrentName();
            jsonParser.nextToken();
            parseField(instance, fieldName, jsonParser);
            // Skips what parseField left unread, such as the value of an unknown key.
            jsonParser.skipChildren();
        }
        return instance;
    }

    @Override
    public void parseField(MemberBookingsResponse instance, String fieldName, JsonParser jsonParser) throws IOException {
        if ("results".equals(fieldName)) {
            if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
                ArrayList<Booking> collection = new ArrayList<Booking>();
                while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                    collection.add(COM_SELVIVAN_GLIDE_MODELS_BOOKING_BOOKING__JSONOBJECTMAPPER.parse(jsonParser));
                }
                instance.results = collection;
            } else {
                instance.results = null;
            }
        }
    }

    @Override
    public void serialize(MemberBookingsResponse object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
        if (writeStartAndEnd) {
            jsonGenerator.writeStartObject();
        }
        if (object.results != null) {
            jsonGenerator.writeFieldName("results");
            jsonGenerator.writeStartArray();
            for (Booking element : object.results) {
                if (element != null) {
                    COM_SELVIVAN_GLIDE_MODELS_BOOKING_BOOKING__JSONOBJECTMAPPER.serialize(element, jsonGenerator, true);
                }
            }
            jsonGenerator.writeEndArray();
        }
        if (writeStartAndEnd) {
            jsonGenerator.writeEndObject();
        }
    }
}
