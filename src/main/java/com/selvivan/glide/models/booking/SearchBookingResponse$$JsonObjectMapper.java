/*
 * Reads and writes a search response made of a metadata object and a list of results. The nested
 * metadata goes to the BookingMetaData mapper and each list element goes to the
 * SearchBookingResult mapper. parse iterates the top-level keys and parseField dispatches on each
 * name, building the list element by element from the array tokens; serialize mirrors this and
 * leaves out null fields.
 */
package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class SearchBookingResponse$$JsonObjectMapper extends JsonMapper<SearchBookingResponse> {
    public static final JsonMapper<BookingMetaData> COM_SELVIVAN_GLIDE_MODELS_BOOKING_BOOKINGMETADATA__JSONOBJECTMAPPER = LoganSquare.mapperFor(BookingMetaData.class);
    public static final JsonMapper<SearchBookingResult> COM_SELVIVAN_GLIDE_MODELS_BOOKING_SEARCHBOOKINGRESULT__JSONOBJECTMAPPER = LoganSquare.mapperFor(SearchBookingResult.class);

    @Override
    public SearchBookingResponse parse(JsonParser jsonParser) throws IOException {
        SearchBookingResponse instance = new SearchBookingResponse();
        if (jsonParser.getCurrentToken() == null) {
            jsonParser.nextToken();
        }
        // A JSON null or any other non-object value returns null rather than an empty response.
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
    public void parseField(SearchBookingResponse instance, String fieldName, JsonParser jsonParser) throws IOException {
        if ("metadata".equals(fieldName)) {
            instance.setMetadata(COM_SELVIVAN_GLIDE_MODELS_BOOKING_BOOKINGMETADATA__JSONOBJECTMAPPER.parse(jsonParser));
        } else if ("results".equals(fieldName)) {
            // Only a real array builds a list: [] gives an empty list, while "results": null or a
            // scalar sets results to null.
            if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
                List<SearchBookingResult> results = new ArrayList<SearchBookingResult>();
                while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                    // Each element is parsed from its own START_OBJECT; a null element makes the
                    // element mapper return null, and that null is still added to the list.
                    results.add(COM_SELVIVAN_GLIDE_MODELS_BOOKING_SEARCHBOOKINGRESULT__JSONOBJECTMAPPER.parse(jsonParser));
                }
                instance.setResults(results);
            } else {
                instance.setResults(null);
            }
        }
    }

    @Override
    public void serialize(SearchBookingResponse object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
        if (writeStartAndEnd) {
            jsonGenerator.writeStartObject();
        }
        if (object.getMetadata() != null) {
            jsonGenerator.writeFieldName("metadata");
            COM_SELVIVAN_GLIDE_MODELS_BOOKING_BOOKINGMETADATA__JSONOBJECTMAPPER.serialize(object.getMetadata(), jsonGenerator, true);
        }
        List<SearchBookingResult> list = object.getResults();
        // A null list leaves the key out entirely, while an empty list writes "results": [].
        if (list != null) {
            jsonGenerator.writeFieldName("results");
            jsonGenerator.writeStartArray();
            // Null elements are dropped on write, so [a, null, b] is written as a two-element
            // array and comes back one element shorter.
            for (SearchBookingResult element : list) {
                if (element != null) {
                    COM_SELVIVAN_GLIDE_MODELS_BOOKING_SEARCHBOOKINGRESULT__JSONOBJECTMAPPER.serialize(element, jsonGenerator, true);
                }
            }
            jsonGenerator.writeEndArray();
        }
        if (writeStartAndEnd) {
            jsonGenerator.writeEndObject();
        }
    }
}
