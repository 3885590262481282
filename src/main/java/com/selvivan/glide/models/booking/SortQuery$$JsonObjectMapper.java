/*
 * Converts SortQuery to and from JSON with LoganSquare's streaming mapper. parse walks one object
 * and passes each value to parseField, which sets direction and property as strings and ignores
 * any other key. serialize writes only the fields that are not null, so an empty query becomes an
 * empty object.
 */
package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class SortQuery$$JsonObjectMapper extends JsonMapper<SortQuery> {

    @Override
    public SortQuery parse(JsonParser jsonParser) throws IOException {
        SortQuery instance = new SortQuery();
        // A fresh parser is moved onto its first token; one set up by an enclosing mapper already
        // has it.
        if (jsonParser.getCurrentToken() == null) {
            jsonParser.nextToken();
        }
        // A JSON null or any non-object gives null after its whole value is skipped.
        if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
            jsonParser.skipChildren();
            return null;
        }
        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jsonParser.getCurrentName();
            jsonParser.nextToken();
            parseField(instance, fieldName, jsonParser);
            // Skips any nested value left under an unknown key.
            jsonParser.skipChildren();
        }
        return instance;
    }

    @Override
    public void parseField(SortQuery instance, String fieldName, JsonParser jsonParser) throws IOException {
        if ("direction".equals(fieldName)) {
            // JSON null gives null; the text is taken as-is, with no check against the direction
            // constants.
            instance.setDirection(jsonParser.getValueAsString(null));
        } else if ("property".equals(fieldName)) {
            instance.setProperty(jsonParser.getValueAsString(null));
        }
    }

    @Override
    public void serialize(SortQuery object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
        // False lets a caller write these fields into an object it has already opened.
        if (writeStartAndEnd) {
            jsonGenerator.writeStartObject();
        }
        if (object.getDirection() != null) {
            jsonGenerator.writeStringField("direction", object.getDirection());
        }
        if (object.getProperty() != null) {
            jsonGenerator.writeStringField("property", object.getProperty());
        }
        if (writeStartAndEnd) {
            jsonGenerator.writeEndObject();
        }
    }
}
