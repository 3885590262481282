/*
 * Converts SearchBookingOld to and from JSON using Jackson's streaming parser and generator. The
 * nested start and end objects go to the shared SearchDateLocation mapper. parse walks one
 * object's keys and hands each to parseField, which calls the matching setter, and serialize
 * writes the fields back through the getters.
 */
package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class SearchBookingOld$$JsonObjectMapper extends JsonMapper<SearchBookingOld> {
    public static final JsonMapper<SearchDateLocation> COM_SELVIVAN_GLIDE_MODELS_BOOKING_SEARCHDATELOCATION__JSONOBJECTMAPPER = LoganSquare.mapperFor(SearchDateLocation.class);

    @Override
    public SearchBookingOld parse(JsonParser jsonParser) throws IOException {
        SearchBookingOld instance = new SearchBookingOld();
        // A fresh parser has no current token yet, so it is advanced once; a parser already on a
        // value, as when called from an enclosing mapper, is left in place.
        if (jsonParser.getCurrentToken() == null) {
            jsonParser.nextToken();
        }
        if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
            // Any non-object value, such as JSON null or a string, is skipped whole and yields
            // null rather than an empty instance.
            jsonParser.skipChildren();
            return null;
        }
        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jsonParser.getCurrentName();
            jsonParser.nextToken();
            parseField(instance, fieldName, jsonParser);
            // For an unrecognised object or array value the parser still sits on its opening
            // token, and skipChildren jumps past it so the loop resumes at the next key.
            jsonParser.skipChildren();
        }
        return instance;
    }

    @Override
    public void parseField(SearchBookingOld instance, String fieldName, JsonParser jsonParser) throws IOException {
        if ("end".equals(fieldName)) {
            instance.setEnd(COM_SELVIVAN_GLIDE_MODELS_BOOKING_SEARCHDATELOCATION__JSONOBJECTMAPPER.parse(jsonParser));
        } else if ("id".equals(fieldName)) {
            instance.setId(jsonParser.getValueAsString(null));
        } else if ("passengers".equals(fieldName)) {
            // Jackson coerces where it can, so "3" gives 3, while null or a non-numeric value
            // gives 0.
            instance.setPassengers(jsonParser.getValueAsInt());
        } else if ("start".equals(fieldName)) {
            instance.setStart(COM_SELVIVAN_GLIDE_MODELS_BOOKING_SEARCHDATELOCATION__JSONOBJECTMAPPER.parse(jsonParser));
        }
    }

    @Override
    public void serialize(SearchBookingOld object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
        if (writeStartAndEnd) {
            jsonGenerator.writeStartObject();
        }
        if (object.getEnd() != null) {
            jsonGenerator.writeFieldName("end");
            COM_SELVIVAN_GLIDE_MODELS_BOOKING_SEARCHDATELOCATION__JSONOBJECTMAPPER.serialize(object.getEnd(), jsonGenerator, true);
        }
        if (object.getId() != null) {
            jsonGenerator.writeStringField("id", object.getId());
        }
        // passengers is a primitive, so unlike the other fields it is always written, as 0 when
        // never set.
        jsonGenerator.writeNumberField("passengers", object.getPassengers());
        if (object.getStart() != null) {
            jsonGenerator.writeFieldName("start");
            COM_SELVIVAN_GLIDE_MODELS_BOOKING_SEARCHDATELOCATION__JSONOBJECTMAPPER.serialize(object.getStart(), jsonGenerator, true);
        }
        if (writeStartAndEnd) {
            jsonGenerator.writeEndObject();
        }
    }
}
