package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.selvivan.glide.utils.converter.StringFromDateConverter;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads and writes ParkingOneTimeSlot JSON. Absent keys leave fields at their
 * defaults, unknown keys are skipped, and null strings and objects are left out when writing.
 */
public final class ParkingOneTimeSlot$$JsonObjectMapper extends JsonMapper<ParkingOneTimeSlot> {
    public static final StringFromDateConverter COM_SELVIVAN_GLIDE_UTILS_CONVERTER_STRINGFROMDATECONVERTER = new StringFromDateConverter();
    public static final JsonMapper<ParkingTimeInterval> COM_SELVIVAN_GLIDE_MODELS_BOOKING_PARKINGTIMEINTERVAL__JSONOBJECTMAPPER = LoganSquare.mapperFor(ParkingTimeInterval.class);

    @Override
    public ParkingOneTimeSlot parse(JsonParser jsonParser) throws IOException {
        ParkingOneTimeSlot instance = new ParkingOneTimeSlot();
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
    public void parseField(ParkingOneTimeSlot instance, String fieldName, JsonParser jsonParser) throws IOException {
        if ("startDate".equals(fieldName)) {
            instance.startDate = COM_SELVIVAN_GLIDE_UTILS_CONVERTER_STRINGFROMDATECONVERTER.parse(jsonParser);
        } else if ("endDate".equals(fieldName)) {
            instance.endDate = COM_SELVIVAN_GLIDE_UTILS_CONVERTER_STRINGFROMDATECONVERTER.parse(jsonParser);
        } else if ("open".equals(fieldName)) {
            instance.open = jsonParser.getValueAsBoolean();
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
    public void serialize(ParkingOneTimeSlot object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
        if (writeStartAndEnd) {
            jsonGenerator.writeStartObject();
        }
        if (object.startDate != null) {
            COM_SELVIVAN_GLIDE_UTILS_CONVERTER_STRINGFROMDATECONVERTER.serialize(object.startDate, "startDate", true, jsonGenerator);
        }
        if (object.endDate != null) {
            COM_SELVIVAN_GLIDE_UTILS_CONVERTER_STRINGFROMDATECONVERTER.serialize(object.endDate, "endDate", true, jsonGenerator);
        }
        jsonGenerator.writeBooleanField("open", object.open);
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
