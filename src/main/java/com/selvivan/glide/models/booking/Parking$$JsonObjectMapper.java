package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * Reads and writes Parking JSON. Absent keys leave fields at their
 * defaults, unknown keys are skipped, and null strings and objects are left out when writing.
 */
public final class Parking$$JsonObjectMapper extends JsonMapper<Parking> {
    public static final JsonMapper<Site> COM_SELVIVAN_GLIDE_MODELS_BOOKING_SITE__JSONOBJECTMAPPER = LoganSquare.mapperFor(Site.class);
    public static final JsonMapper<Coordinates> COM_SELVIVAN_GLIDE_MODELS_BOOKING_COORDINATES__JSONOBJECTMAPPER = LoganSquare.mapperFor(Coordinates.class);

    @Override
    public Parking parse(JsonParser jsonParser) throws IOException {
        Parking instance = new Parking();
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
    public void parseField(Parking instance, String fieldName, JsonParser jsonParser) throws IOException {
        if ("id".equals(fieldName)) {
            instance.id = jsonParser.getValueAsString(null);
        } else if ("name".equals(fieldName)) {
            instance.name = jsonParser.getValueAsString(null);
        } else if ("additionalInformation".equals(fieldName)) {
            instance.additionalInformation = jsonParser.getValueAsString(null);
        } else if ("site".equals(fieldName)) {
            instance.site = COM_SELVIVAN_GLIDE_MODELS_BOOKING_SITE__JSONOBJECTMAPPER.parse(jsonParser);
        } else if ("coordinates".equals(fieldName)) {
            instance.coordinates = COM_SELVIVAN_GLIDE_MODELS_BOOKING_COORDINATES__JSONOBJECTMAPPER.parse(jsonParser);
        } else if ("pluggedCheck".equals(fieldName)) {
            instance.pluggedCheck = jsonParser.getValueAsBoolean();
        }
    }

    @Override
    public void serialize(Parking object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
        if (writeStartAndEnd) {
            jsonGenerator.writeStartObject();
        }
        if (object.id != null) {
            jsonGenerator.writeStringField("id", object.id);
        }
        if (object.name != null) {
            jsonGenerator.writeStringField("name", object.name);
        }
        if (object.additionalInformation != null) {
            jsonGenerator.writeStringField("additionalInformation", object.additionalInformation);
        }
        if (object.site != null) {
            jsonGenerator.writeFieldName("site");
            COM_SELVIVAN_GLIDE_MODELS_BOOKING_SITE__JSONOBJECTMAPPER.serialize(object.site, jsonGenerator, true);
        }
        if (object.coordinates != null) {
            jsonGenerator.writeFieldName("coordinates");
            COM_SELVIVAN_GLIDE_MODELS_BOOKING_COORDINATES__JSONOBJECTMAPPER.serialize(object.coordinates, jsonGenerator, true);
        }
        jsonGenerator.writeBooleanField("pluggedCheck", object.pluggedCheck);
        if (writeStartAndEnd) {
            jsonGenerator.writeEndObject();
        }
    }
}
