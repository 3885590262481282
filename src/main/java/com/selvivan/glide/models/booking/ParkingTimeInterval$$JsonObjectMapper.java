package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * Reads and writes ParkingTimeInterval JSON. Absent keys leave fields at their
 * defaults, unknown keys are skipped, and null strings and objects are left out when writing.
 */
public final class ParkingTimeInterval$$JsonObjectMapper extends JsonMapper<ParkingTimeInterval> {

    @Override
    public ParkingTimeInterval parse(JsonParser jsonParser) throws IOException {
        ParkingTimeInterval instance = new ParkingTimeInterval();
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
    public void parseField(ParkingTimeInterval instance, String fieldName, JsonParser jsonParser) throws IOException {
        if ("start".equals(fieldName)) {
            instance.start = jsonParser.getValueAsString(null);
        } else if ("end".equals(fieldName)) {
            instance.end = jsonParser.getValueAsString(null);
        }
    }

    @Override
    public void serialize(ParkingTimeInterval object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
        if (writeStartAndEnd) {
            jsonGenerator.writeStartObject();
        }
        if (object.start != null) {
            jsonGenerator.writeStringField("start", object.start);
        }
        if (object.end != null) {
            jsonGenerator.writeStringField("end", object.end);
        }
        if (writeStartAndEnd) {
            jsonGenerator.writeEndObject();
        }
    }
}
