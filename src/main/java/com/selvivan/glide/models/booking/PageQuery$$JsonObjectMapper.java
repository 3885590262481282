package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * Reads and writes PageQuery JSON. Absent keys leave fields at their
 * defaults, unknown keys are skipped, and null strings and objects are left out when writing.
 */
public final class PageQuery$$JsonObjectMapper extends JsonMapper<PageQuery> {

    @Override
    public PageQuery parse(JsonParser jsonParser) throws IOException {
        PageQuery instance = new PageQuery();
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
    public void parseField(PageQuery instance, String fieldName, JsonParser jsonParser) throws IOException {
        if ("page".equals(fieldName)) {
            instance.page = jsonParser.getValueAsInt();
        } else if ("size".equals(fieldName)) {
            instance.size = jsonParser.getValueAsInt();
        }
    }

    @Override
    public void serialize(PageQuery object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
        if (writeStartAndEnd) {
            jsonGenerator.writeStartObject();
        }
        jsonGenerator.writeNumberField("page", object.page);
        jsonGenerator.writeNumberField("size", object.size);
        if (writeStartAndEnd) {
            jsonGenerator.writeEndObject();
        }
    }
}
