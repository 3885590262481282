/*
 * LoganSquare mapper that converts VKRight to and from JSON with Jackson's streaming API. parse
 * reads one object field by field and passes each value to parseField, which matches it by name.
 * serialize always writes the downloaded flag and writes string fields only when they are
 * non-null, so a round trip turns absent fields back into null.
 */
package com.dalvirex.ble.vk;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class VKRight$$JsonObjectMapper extends JsonMapper<VKRight> {
    @Override public VKRight parse(JsonParser jsonParser) throws IOException {
        VKRight instance = new VKRight();
        // A fresh parser has no current token yet, so it is advanced to the first one.
        if (jsonParser.getCurrentToken() == null) {
            jsonParser.nextToken();
        }
        // Any value that is not an object, such as a JSON null or an array, is skipped whole and
        // parsed as null.
        if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
            jsonParser.skipChildren();
            return null;
        }
        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jsonParser.getCurrentName();
            // Moves from the field name to its value before dispatching.
            jsonParser.nextToken();
            parseField(instance, fieldName, jsonParser);
            // For an object or array value this skips past its end, so the loop resumes at the
            // next field name whether or not the field was handled. For a scalar it does nothing.
            jsonParser.skipChildren();
        }
        return instance;
    }

    /**
     * Unknown names are ignored. getValueAsString(null) gives null for JSON null, objects and
     * arrays, and text for numbers or booleans. getValueAsBoolean gives false for values it cannot
     * convert.
     */
    @Override public void parseField(VKRight instance, String fieldName, JsonParser jsonParser) throws IOException {
        if ("downloaded".equals(fieldName)) {
            instance.setDownloaded(jsonParser.getValueAsBoolean());
        } else if ("endDate".equals(fieldName)) {
            instance.setEndDate(jsonParser.getValueAsString(null));
        } else if ("id".equals(fieldName)) {
            instance.setId(jsonParser.getValueAsString(null));
        } else if ("rights".equals(fieldName)) {
            instance.setRights(jsonParser.getValueAsString(null));
        } else if ("spInfoToken".equals(fieldName)) {
            instance.setSpInfoToken(jsonParser.getValueAsString(null));
        } else if ("spInfoTokenHash".equals(fieldName)) {
            instance.setSpInfoTokenHash(jsonParser.getValueAsString(null));
        } else if ("startDate".equals(fieldName)) {
            instance.setStartDate(jsonParser.getValueAsString(null));
        } else if ("vehicleId".equals(fieldName)) {
            instance.setVehicleId(jsonParser.getValueAsString(null));
        }
    }

    /**
     * When writeStartAndEnd is false, only the fields are written, so the caller can place them
     * inside an object it opened itself.
     */
    @Override public void serialize(VKRight object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
        if (writeStartAndEnd) {
            jsonGenerator.writeStartObject();
        }
        // Always written because it is a primitive; each string field below is omitted when null.
        jsonGenerator.writeBooleanField("downloaded", object.isDownloaded());
        if (object.getEndDate() != null) {
            jsonGenerator.writeStringField("endDate", object.getEndDate());
        }
        if (object.getId() != null) {
            jsonGenerator.writeStringField("id", object.getId());
        }
        if (object.getRights() != null) {
            jsonGenerator.writeStringField("rights", object.getRights());
        }
        if (object.getSpInfoToken() != null) {
            jsonGenerator.writeStringField("spInfoToken", object.getSpInfoToken());
        }
        if (object.getSpInfoTokenHash() != null) {
            jsonGenerator.writeStringField("spInfoTokenHash", object.getSpInfoTokenHash());
        }
        if (object.getStartDate() != null) {
            jsonGenerator.writeStringField("startDate", object.getStartDate());
        }
        if (object.getVehicleId() != null) {
            jsonGenerator.writeStringField("vehicleId", object.getVehicleId());
        }
        if (writeStartAndEnd) {
            jsonGenerator.writeEndObject();
        }
    }
}
