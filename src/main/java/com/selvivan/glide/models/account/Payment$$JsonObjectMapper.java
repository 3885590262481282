package com.selvivan.glide.models.account;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * Reads and writes Payment JSON. Absent keys leave fields at their
 * defaults, unknown keys are skipped, and null strings and objects are left out when writing.
 */
public final class Payment$$JsonObjectMapper extends JsonMapper<Payment> {

    @Override
    public Payment parse(JsonParser jsonParser) throws IOException {
        Payment instance = new Payment();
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
    public void parseField(Payment instance, String fieldName, JsonParser jsonParser) throws IOException {
        if ("brand".equals(fieldName)) {
            instance.brand = jsonParser.getValueAsString(null);
        } else if ("number".equals(fieldName)) {
            instance.number = jsonParser.getValueAsString(null);
        } else if ("expiryMonth".equals(fieldName)) {
            instance.expiryMonth = jsonParser.getValueAsString(null);
        } else if ("expiryYear".equals(fieldName)) {
            instance.expiryYear = jsonParser.getValueAsString(null);
        }
    }

    @Override
    public void serialize(Payment object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
        if (writeStartAndEnd) {
            jsonGenerator.writeStartObject();
        }
        if (object.brand != null) {
            jsonGenerator.writeStringField("brand", object.brand);
        }
        if (object.number != null) {
            jsonGenerator.writeStringField("number", object.number);
        }
        if (object.expiryMonth != null) {
            jsonGenerator.writeStringField("expiryMonth", object.expiryMonth);
        }
        if (object.expiryYear != null) {
            jsonGenerator.writeStringField("expiryYear", object.expiryYear);
        }
        if (writeStartAndEnd) {
            jsonGenerator.writeEndObject();
        }
    }
}
