package com.selvivan.glide.models.custom_fields;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads and writes CompanyCustomFields JSON. Absent keys leave fields at their
 * defaults, unknown keys are skipped, and null strings and objects are left out when writing.
 */
public final class CompanyCustomFields$$JsonObjectMapper extends JsonMapper<CompanyCustomFields> {
    public static final JsonMapper<CompanyCustomField> COM_SELVIVAN_GLIDE_MODELS_CUSTOM_FIELDS_COMPANYCUSTOMFIELD__JSONOBJECTMAPPER = LoganSquare.mapperFor(CompanyCustomField.class);

    @Override
    public CompanyCustomFields parse(JsonParser jsonParser) throws IOException {
        CompanyCustomFields instance = new CompanyCustomFields();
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
    public void parseField(CompanyCustomFields instance, String fieldName, JsonParser jsonParser) throws IOException {
        if ("subscriptionCustomFields".equals(fieldName)) {
            if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
                ArrayList<CompanyCustomField> collection = new ArrayList<CompanyCustomField>();
                while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                    collection.add(COM_SELVIVAN_GLIDE_MODELS_CUSTOM_FIELDS_COMPANYCUSTOMFIELD__JSONOBJECTMAPPER.parse(jsonParser));
                }
                instance.subscriptionCustomFields = collection;
            } else {
                instance.subscriptionCustomFields = null;
            }
        } else if ("bookingCustomFields".equals(fieldName)) {
            if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
                ArrayList<CompanyCustomField> collection = new ArrayList<CompanyCustomField>();
                while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                    collection.add(COM_SELVIVAN_GLIDE_MODELS_CUSTOM_FIELDS_COMPANYCUSTOMFIELD__JSONOBJECTMAPPER.parse(jsonParser));
                }
                instance.bookingCustomFields = collection;
            } else {
                instance.bookingCustomFields = null;
            }
        }
    }

    @Override
    public void serialize(CompanyCustomFields object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
        if (writeStartAndEnd) {
            jsonGenerator.writeStartObject();
        }
        if (object.subscriptionCustomFields != null) {
            jsonGenerator.writeFieldName("subscriptionCustomFields");
            jsonGenerator.writeStartArray();
            for (CompanyCustomField element : object.subscriptionCustomFields) {
                if (element != null) {
                    COM_SELVIVAN_GLIDE_MODELS_CUSTOM_FIELDS_COMPANYCUSTOMFIELD__JSONOBJECTMAPPER.serialize(element, jsonGenerator, true);
                }
            }
            jsonGenerator.writeEndArray();
        }
        if (object.bookingCustomFields != null) {
            jsonGenerator.writeFieldName("bookingCustomFields");
            jsonGenerator.writeStartArray();
            for (CompanyCustomField element : object.bookingCustomFields) {
                if (element != null) {
                    COM_SELVIVAN_GLIDE_MODELS_CUSTOM_FIELDS_COMPANYCUSTOMFIELD__JSONOBJECTMAPPER.serialize(element, jsonGenerator, true);
                }
            }
            jsonGenerator.writeEndArray();
        }
        if (writeStartAndEnd) {
            jsonGenerator.writeEndObject();
        }
    }
}
