package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * Reads and writes Coordinates JSON. Absent keys leave fields at their
 * defaults, unknown keys are skipped, and null strings and objects are left out when writing.
 */
public final class Coordinates$$JsonObjectMapper extends JsonMapper<Coordinates> {

    @Override
    public Coordinates parse(JsonParser jsonParser) throws IOException {
        Coordinates instance = new Coordinates();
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
    public void parseField(Coordinates instance, String fieldName, JsonParser jsonParser) throws IOException {
        if ("latitude".equals(fieldName)) {
            instance.latitude = jsonParser.getValueAsDouble();
        } else if ("longitude".equals(fieldName)) {
            instance.longitude = jsonParser.getValueAsDouble();
        }
    }

    @Override
    public void serialize(Coordinates object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
        if (writeStartAndEnd) {
            jsonGenerator.writeStartObject();
        }
        jsonGenerator.writeNumberField("latitude", object.latitude);
        jsonGenerator.writeNumberField("longitude", object.longitude);
        if (writeStartAndEnd) {
            jsonGenerator.writeEndObject();
        }
    }
}
