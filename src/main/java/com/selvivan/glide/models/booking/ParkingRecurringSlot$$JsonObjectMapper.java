package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads and writes ParkingRecurringSlot JSON. Absent keys leave fields at their
 * defaults, unknown keys are skipped, and null strings and objects are left out when writing.
 */
public final class ParkingRecurringSlot$$JsonObjectMapper extends JsonMapper<ParkingRecurringSlot> {
    public static final JsonMapper<ParkingTimeInterval> COM_SELVIVAN_GLIDE_MODELS_BOOKING_PARKINGTIMEINTERVAL__JSONOBJECTMAPPER = LoganSquare.mapperFor(ParkingTimeInterval.class);

    @Override
    public ParkingRecurringSlot parse(JsonParser jsonParser) throws IOException {
        ParkingRecurringSlot instance = new ParkingRecurringSlot();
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
    public void parseField(ParkingRecurringSlot instance, String fieldName, JsonParser jsonParser) throws IOException {
        if ("days".equals(fieldName)) {
            if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
                ArrayList<String> collection = new ArrayList<String>();
                while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                    collection.add(jsonParser.getValueAsString(null));
                }
                instance.days = collection;
            } else {
                instance.days = null;
            }
        } else if ("timeIntervals".equals(fieldName)) {
            if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
                ArrayList<ParkingTimeInterval> collection = new ArrayList<ParkingTimeInterval>();
                while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                    collection.add(COM_SELVIVAN_GLIDE_MODELS_BOOKING_PARKINGTIMEINTERVAL__JSONOBJECTMAPPER.parse(jsonParser));
                }
                instance.timeIntervals = collection;
            } else {
                instance.timeIntervals = null;
            }
        }
    }

    @Override
    public void serialize(ParkingRecurringSlot object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
        if (writeStartAndEnd) {
            jsonGenerator.writeStartObject();
        }
        if (object.days != null) {
            jsonGenerator.writeFieldName("days");
            jsonGenerator.writeStartArray();
            for (String element : object.days) {
                if (element != null) {
                    jsonGenerator.writeString(element);
                }
            }
            jsonGenerator.writeEndArray();
        }
        if (object.timeIntervals != null) {
            jsonGenerator.writeFieldName("timeIntervals");
            jsonGenerator.writeStartArray();
            for (ParkingTimeInterval element : object.timeIntervals) {
                if (element != null) {
                    COM_SELVIVAN_GLIDE_MODELS_BOOKING_PARKINGTIMEINTERVAL__JSONOBJECTMAPPER.serialize(element, jsonGenerator, true);
                }
            }
            jsonGenerator.writeEndArray();
        }
        if (writeStartAndEnd) {
            jsonGenerator.writeEndObject();
        }
    }
}
