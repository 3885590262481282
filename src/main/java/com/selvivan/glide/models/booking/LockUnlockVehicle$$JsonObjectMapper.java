package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * Reads and writes LockUnlockVehicle JSON, an object with no fields.
 */
public final class LockUnlockVehicle$$JsonObjectMapper extends JsonMapper<LockUnlockVehicle> {

    @Override
    public LockUnlockVehicle parse(JsonParser jsonParser) throws IOException {
        LockUnlockVehicle instance = new LockUnlockVehicle();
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
    public void parseField(LockUnlockVehicle instance, String fieldName, JsonParser jsonParser) throws IOException {
        // No fields: every key is skipped.
    }

    @Override
    public void serialize(LockUnlockVehicle object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
        if (writeStartAndEnd) {
            jsonGenerator.writeStartObject();
        }
        if (writeStartAndEnd) {
            jsonGenerator.writeEndObject();
        }
    }
}
