package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * Reads and writes CarSharingInfo JSON. Absent keys leave fields at their
 * defaults, unknown keys are skipped, and null strings and objects are left out when writing.
 */
public final class CarSharingInfo$$JsonObjectMapper extends JsonMapper<CarSharingInfo> {
    public static final UsageType.EnumConverter COM_SELVIVAN_GLIDE_MODELS_BOOKING_USAGETYPE_ENUMCONVERTER = new UsageType.EnumConverter();
    public static final JsonMapper<Cost> COM_SELVIVAN_GLIDE_MODELS_BOOKING_COST__JSONOBJECTMAPPER = LoganSquare.mapperFor(Cost.class);
    public static final JsonMapper<PickUp> COM_SELVIVAN_GLIDE_MODELS_BOOKING_PICKUP__JSONOBJECTMAPPER = LoganSquare.mapperFor(PickUp.class);

    @Override
    public CarSharingInfo parse(JsonParser jsonParser) throws IOException {
        CarSharingInfo instance = new CarSharingInfo();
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
    public void parseField(CarSharingInfo instance, String fieldName, JsonParser jsonParser) throws IOException {
        if ("usageType".equals(fieldName)) {
            instance.usageType = COM_SELVIVAN_GLIDE_MODELS_BOOKING_USAGETYPE_ENUMCONVERTER.parse(jsonParser);
        } else if ("cost".equals(fieldName)) {
            instance.cost = COM_SELVIVAN_GLIDE_MODELS_BOOKING_COST__JSONOBJECTMAPPER.parse(jsonParser);
        } else if ("statusPayment".equals(fieldName)) {
            instance.statusPayment = jsonParser.getValueAsString(null);
        } else if ("preBooked".equals(fieldName)) {
            instance.preBooked = jsonParser.getValueAsBoolean();
        } else if ("openToRideSharing".equals(fieldName)) {
            instance.openToRideSharing = jsonParser.getValueAsBoolean();
        } else if ("availableSeats".equals(fieldName)) {
            instance.availableSeats = jsonParser.getValueAsInt();
        } else if ("pickUp".equals(fieldName)) {
            instance.pickUp = COM_SELVIVAN_GLIDE_MODELS_BOOKING_PICKUP__JSONOBJECTMAPPER.parse(jsonParser);
        }
    }

    @Override
    public void serialize(CarSharingInfo object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
        if (writeStartAndEnd) {
            jsonGenerator.writeStartObject();
        }
        if (object.usageType != null) {
            COM_SELVIVAN_GLIDE_MODELS_BOOKING_USAGETYPE_ENUMCONVERTER.serialize(object.usageType, "usageType", true, jsonGenerator);
        }
        if (object.cost != null) {
            jsonGenerator.writeFieldName("cost");
            COM_SELVIVAN_GLIDE_MODELS_BOOKING_COST__JSONOBJECTMAPPER.serialize(object.cost, jsonGenerator, true);
        }
        if (object.statusPayment != null) {
            jsonGenerator.writeStringField("statusPayment", object.statusPayment);
        }
        jsonGenerator.writeBooleanField("preBooked", object.preBooked);
        jsonGenerator.writeBooleanField("openToRideSharing", object.openToRideSharing);
        jsonGenerator.writeNumberField("availableSeats", object.availableSeats);
        if (object.pickUp != null) {
            jsonGenerator.writeFieldName("pickUp");
            COM_SELVIVAN_GLIDE_MODELS_BOOKING_PICKUP__JSONOBJECTMAPPER.serialize(object.pickUp, jsonGenerator, true);
        }
        if (writeStartAndEnd) {
            jsonGenerator.writeEndObject();
        }
    }
}
