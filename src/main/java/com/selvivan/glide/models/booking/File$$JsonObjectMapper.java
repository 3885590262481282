package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * Reads and writes File JSON. Absent keys leave fields at their
 * defaults, unknown keys are skipped, and null strings and objects are left out when writing.
 */
public final class File$$JsonObjectMapper extends JsonMapper<File> {

    @Override
    public File parse(JsonParser jsonParser) throws IOException {
        File instance = new File();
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
    public void parseField(File instance, String fieldName, JsonParser jsonParser) throws IOException {
        if ("id".equals(fieldName)) {
            instance.id = jsonParser.getValueAsString(null);
        } else if ("content".equals(fieldName)) {
            instance.content = jsonParser.getValueAsString(null);
        }
    }

    @Override
    public void serialize(File object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
        if (writeStartAndEnd) {
            jsonGenerator.writeStartObject();
        }
        if (object.id != null) {
            jsonGenerator.writeStringField("id", object.id);
        }
        if (object.content != null) {
            jsonGenerator.writeStringField("content", object.content);
        }
        if (writeStartAndEnd) {
            jsonGenerator.writeEndObject();
        }
    }
}
