package com.selvivan.glide.models.account;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * Reads and writes PhoneNumber JSON. Absent keys leave fields at their
 * defaults, unknown keys are skipped, and null strings and objects are left out when writing.
 */
public final class PhoneNumber$$JsonObjectMapper extends JsonMapper<PhoneNumber> {

    @Override
    public PhoneNumber parse(JsonParser jsonParser) throws IOException {
        PhoneNumber instance = new PhoneNumber();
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
    public void parseField(PhoneNumber instance, String fieldName, JsonParser jsonParser) throws IOException {
        if ("countryCode".equals(fieldName)) {
            instance.countryCode = jsonParser.getValueAsString(null);
        } else if ("nationalNumber".equals(fieldName)) {
            instance.nationalNumber = jsonParser.getValueAsString(null);
        }
    }

    @Override
    public void serialize(PhoneNumber object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
        if (writeStartAndEnd) {
            jsonGenerator.writeStartObject();
        }
        if (object.countryCode != null) {
            jsonGenerator.writeStringField("countryCode", object.countryCode);
        }
        if (object.nationalNumber != null) {
            jsonGenerator.writeStringField("nationalNumber", object.nationalNumber);
        }
        if (writeStartAndEnd) {
            jsonGenerator.writeEndObject();
        }
    }
}
