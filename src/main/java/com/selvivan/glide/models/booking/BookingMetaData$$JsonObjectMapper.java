package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * Reads and writes BookingMetaData JSON. Absent keys leave fields at their
 * defaults, unknown keys are skipped, and null strings and objects are left out when writing.
 */
public final class BookingMetaData$$JsonObjectMapper extends JsonMapper<BookingMetaData> {
    public static final JsonMapper<SearchBookingFacets> COM_SELVIVAN_GLIDE_MODELS_BOOKING_SEARCHBOOKINGFACETS__JSONOBJECTMAPPER = LoganSquare.mapperFor(SearchBookingFacets.class);

    @Override
    public BookingMetaData parse(JsonParser jsonParser) throws IOException {
        BookingMetaData instance = new BookingMetaData();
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
    public void parseField(BookingMetaData instance, String fieldName, JsonParser jsonParser) throws IOException {
        if ("facets".equals(fieldName)) {
            instance.facets = COM_SELVIVAN_GLIDE_MODELS_BOOKING_SEARCHBOOKINGFACETS__JSONOBJECTMAPPER.parse(jsonParser);
        }
    }

    @Override
    public void serialize(BookingMetaData object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
        if (writeStartAndEnd) {
            jsonGenerator.writeStartObject();
        }
        if (object.facets != null) {
            jsonGenerator.writeFieldName("facets");
            COM_SELVIVAN_GLIDE_MODELS_BOOKING_SEARCHBOOKINGFACETS__JSONOBJECTMAPPER.serialize(object.facets, jsonGenerator, true);
        }
        if (writeStartAndEnd) {
            jsonGenerator.writeEndObject();
        }
    }
}
