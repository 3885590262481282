package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * Reads and writes FuelLevel JSON. Absent keys leave fields at their
 * defaults, unknown keys are skipped, and null strings and objects are left out when writing.
 */
public final class FuelLevel$$JsonObjectMapper extends JsonMapper<FuelLevel> {

    @Override
    public FuelLevel parse(JsonParser jsonParser) throws IOException {
        FuelLevel instance = new FuelLevel();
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
    public void parseField(FuelLevel instance, String fieldName, JsonParser jsonParser) throws IOException {
        if ("percentage".equals(fieldName)) {
            instance.percentage = jsonParser.getValueAsInt();
        }
    }

    @Override
    public void serialize(FuelLevel object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
        if (writeStartAndEnd) {
            jsonGenerator.writeStartObject();
        }
        jsonGenerator.writeNumberField("percentage", object.percentage);
        if (writeStartAndEnd) {
            jsonGenerator.writeEndObject();
        }
    }
}
