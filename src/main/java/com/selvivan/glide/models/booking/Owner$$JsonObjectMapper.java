package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.selvivan.glide.models.account.PhoneNumber;

import java.io.IOException;

/**
 * Reads and writes Owner JSON. Absent keys leave fields at their
 * defaults, unknown keys are skipped, and null strings and objects are left out when writing.
 */
public final class Owner$$JsonObjectMapper extends JsonMapper<Owner> {
    public static final JsonMapper<PhoneNumber> COM_SELVIVAN_GLIDE_MODELS_ACCOUNT_PHONENUMBER__JSONOBJECTMAPPER = LoganSquare.mapperFor(PhoneNumber.class);

    @Override
    public Owner parse(JsonParser jsonParser) throws IOException {
        Owner instance = new Owner();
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
    public void parseField(Owner instance, String fieldName, JsonParser jsonParser) throws IOException {
        if ("firstname".equals(fieldName)) {
            instance.firstname = jsonParser.getValueAsString(null);
        } else if ("lastname".equals(fieldName)) {
            instance.lastname = jsonParser.getValueAsString(null);
        } else if ("email".equals(fieldName)) {
            instance.email = jsonParser.getValueAsString(null);
        } else if ("phoneNumber".equals(fieldName)) {
            instance.phoneNumber = COM_SELVIVAN_GLIDE_MODELS_ACCOUNT_PHONENUMBER__JSONOBJECTMAPPER.parse(jsonParser);
        }
    }

    @Override
    public void serialize(Owner object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
        if (writeStartAndEnd) {
            jsonGenerator.writeStartObject();
        }
        if (object.firstname != null) {
            jsonGenerator.writeStringField("firstname", object.firstname);
        }
        if (object.lastname != null) {
            jsonGenerator.writeStringField("lastname", object.lastname);
        }
        if (object.email != null) {
            jsonGenerator.writeStringField("email", object.email);
        }
        if (object.phoneNumber != null) {
            jsonGenerator.writeFieldName("phoneNumber");
            COM_SELVIVAN_GLIDE_MODELS_ACCOUNT_PHONENUMBER__JSONOBJECTMAPPER.serialize(object.phoneNumber, jsonGenerator, true);
        }
        if (writeStartAndEnd) {
            jsonGenerator.writeEndObject();
        }
    }
}
