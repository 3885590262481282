package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads and writes MemberBookingQuery JSON. Absent keys leave fields at their
 * defaults, unknown keys are skipped, and null strings and objects are left out when writing.
 */
public final class MemberBookingQuery$$JsonObjectMapper extends JsonMapper<MemberBookingQuery> {
    public static final JsonMapper<PageQuery> COM_SELVIVAN_GLIDE_MODELS_BOOKING_PAGEQUERY__JSONOBJECTMAPPER = LoganSquare.mapperFor(PageQuery.class);
    public static final JsonMapper<SortQuery> COM_SELVIVAN_GLIDE_MODELS_BOOKING_SORTQUERY__JSONOBJECTMAPPER = LoganSquare.mapperFor(SortQuery.class);

    @Override
    public MemberBookingQuery parse(JsonParser jsonParser) throws IOException {
        MemberBookingQuery instance = new MemberBookingQuery();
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
    public void parseField(MemberBookingQuery instance, String fieldName, JsonParser jsonParser) throws IOException {
        if ("page".equals(fieldName)) {
            instance.page = COM_SELVIVAN_GLIDE_MODELS_BOOKING_PAGEQUERY__JSONOBJECTMAPPER.parse(jsonParser);
        } else if ("sort".equals(fieldName)) {
            instance.sort = COM_SELVIVAN_GLIDE_MODELS_BOOKING_SORTQUERY__JSONOBJECTMAPPER.parse(jsonParser);
        } else if ("states".equals(fieldName)) {
            if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
                ArrayList<String> collection = new ArrayList<String>();
                while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                    collection.add(jsonParser.getValueAsString(null));
                }
                instance.states = collection;
            } else {
                instance.states = null;
            }
        }
    }

    @Override
    public void serialize(MemberBookingQuery object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
        if (writeStartAndEnd) {
            jsonGenerator.writeStartObject();
        }
        if (object.page != null) {
            jsonGenerator.writeFieldName("page");
            COM_SELVIVAN_GLIDE_MODELS_BOOKING_PAGEQUERY__JSONOBJECTMAPPER.serialize(object.page, jsonGenerator, true);
        }
        if (object.sort != null) {
            jsonGenerator.writeFieldName("sort");
            COM_SELVIVAN_GLIDE_MODELS_BOOKING_SORTQUERY__JSONOBJECTMAPPER.serialize(object.sort, jsonGenerator, true);
        }
        if (object.states != null) {
            jsonGenerator.writeFieldName("states");
            jsonGenerator.writeStartArray();
            for (String element : object.states) {
                if (element != null) {
                    jsonGenerator.writeString(element);
                }
            }
            jsonGenerator.writeEndArray();
        }
        if (writeStartAndEnd) {
            jsonGenerator.writeEndObject();
        }
    }
}
