package com.selvivan.glide.models.custom_fields;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * Reads and writes CustomFieldCondition JSON. Absent keys leave fields at their
 * defaults, unknown keys are skipped, and null strings and objects are left out when writing.
 */
public final class CustomFieldCondition$$JsonObjectMapper extends JsonMapper<CustomFieldCondition> {

    @Override
    public CustomFieldCondition parse(JsonParser jsonParser) throws IOException {
        CustomFieldCondition instance = new CustomFieldCondition();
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
    public void parseField(CustomFieldCondition instance, String fieldName, JsonParser jsonParser) throws IOException {
        if ("dependsOnPosition".equals(fieldName)) {
            instance.dependsOnPosition = jsonParser.getValueAsInt();
        } else if ("expectedValueForPosition".equals(fieldName)) {
            instance.expectedValueForPosition = jsonParser.getValueAsString(null);
        }
    }

    @Override
    public void serialize(CustomFieldCondition object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
        if (writeStartAndEnd) {
            jsonGenerator.writeStartObject();
        }
        jsonGenerator.writeNumberField("dependsOnPosition", object.dependsOnPosition);
        if (object.expectedValueForPosition != null) {
            jsonGenerator.writeStringField("expectedValueForPosition", object.expectedValueForPosition);
        }
        if (writeStartAndEnd) {
            jsonGenerator.writeEndObject();
        }
    }
}
