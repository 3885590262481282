package com.selvivan.glide.models.account;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * Reads and writes Contract JSON. Absent keys leave fields at their
 * defaults, unknown keys are skipped, and null strings and objects are left out when writing.
 */
public final class Contract$$JsonObjectMapper extends JsonMapper<Contract> {

    @Override
    public Contract parse(JsonParser jsonParser) throws IOException {
        Contract instance = new Contract();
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
    public void parseField(Contract instance, String fieldName, JsonParser jsonParser) throws IOException {
        if ("returnTripDisplay".equals(fieldName)) {
            instance.returnTripDisplay = jsonParser.getValueAsBoolean();
        } else if ("oneWayDisplay".equals(fieldName)) {
            instance.oneWayDisplay = jsonParser.getValueAsBoolean();
        } else if ("businessCarSharing".equals(fieldName)) {
            instance.businessCarSharing = jsonParser.getValueAsBoolean();
        } else if ("privateCarSharing".equals(fieldName)) {
            instance.privateCarSharing = jsonParser.getValueAsBoolean();
        } else if ("privateFreeFloating".equals(fieldName)) {
            instance.privateFreeFloating = jsonParser.getValueAsBoolean();
        } else if ("flexibleSearch".equals(fieldName)) {
            instance.flexibleSearch = jsonParser.getValueAsBoolean();
        } else if ("rideSharing".equals(fieldName)) {
            instance.rideSharing = jsonParser.getValueAsBoolean();
        } else if ("shuttle".equals(fieldName)) {
            instance.shuttle = jsonParser.getValueAsBoolean();
        } else if ("replacementVehicleDisplay".equals(fieldName)) {
            instance.replacementVehicleDisplay = jsonParser.getValueAsBoolean();
        }
    }

    @Override
    public void serialize(Contract object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
        if (writeStartAndEnd) {
            jsonGenerator.writeStartObject();
        }
        jsonGenerator.writeBooleanField("returnTripDisplay", object.returnTripDisplay);
        jsonGenerator.writeBooleanField("oneWayDisplay", object.oneWayDisplay);
        jsonGenerator.writeBooleanField("businessCarSharing", object.businessCarSharing);
        jsonGenerator.writeBooleanField("privateCarSharing", object.privateCarSharing);
        jsonGenerator.writeBooleanField("privateFreeFloating", object.privateFreeFloating);
        jsonGenerator.writeBooleanField("flexibleSearch", object.flexibleSearch);
        jsonGenerator.writeBooleanField("rideSharing", object.rideSharing);
        jsonGenerator.writeBooleanField("shuttle", object.shuttle);
        jsonGenerator.writeBooleanField("replacementVehicleDisplay", object.replacementVehicleDisplay);
        if (writeStartAndEnd) {
            jsonGenerator.writeEndObject();
        }
    }
}
