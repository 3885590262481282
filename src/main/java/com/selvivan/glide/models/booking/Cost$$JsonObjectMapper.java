package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * Reads and writes Cost JSON. Absent keys leave fields at their
 * defaults, unknown keys are skipped, and null strings and objects are left out when writing.
 */
public final class Cost$$JsonObjectMapper extends JsonMapper<Cost> {

    @Override
    public Cost parse(JsonParser jsonParser) throws IOException {
        Cost instance = new Cost();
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
    public void parseField(Cost instance, String fieldName, JsonParser jsonParser) throws IOException {
        if ("currencySymbol".equals(fieldName)) {
            instance.currencySymbol = jsonParser.getValueAsString(null);
        } else if ("estimatedPriceForDuration".equals(fieldName)) {
            instance.estimatedPriceForDuration = jsonParser.getValueAsDouble();
        } else if ("estimatedPriceWithoutVoucher".equals(fieldName)) {
            instance.estimatedPriceWithoutVoucher = jsonParser.getValueAsDouble();
        } else if ("totalPriceIncludingTaxes".equals(fieldName)) {
            instance.totalPriceIncludingTaxes = jsonParser.getValueAsDouble();
        } else if ("safetyDepositAmount".equals(fieldName)) {
            instance.safetyDepositAmount = jsonParser.getValueAsDouble();
        } else if ("pricePerKm".equals(fieldName)) {
            instance.pricePerKm = jsonParser.getValueAsDouble();
        } else if ("freeKmPerDay".equals(fieldName)) {
            instance.freeKmPerDay = jsonParser.getValueAsInt();
        }
    }

    @Override
    public void serialize(Cost object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
        if (writeStartAndEnd) {
            jsonGenerator.writeStartObject();
        }
        if (object.currencySymbol != null) {
            jsonGenerator.writeStringField("currencySymbol", object.currencySymbol);
        }
        jsonGenerator.writeNumberField("estimatedPriceForDuration", object.estimatedPriceForDuration);
        jsonGenerator.writeNumberField("estimatedPriceWithoutVoucher", object.estimatedPriceWithoutVoucher);
        jsonGenerator.writeNumberField("totalPriceIncludingTaxes", object.totalPriceIncludingTaxes);
        jsonGenerator.writeNumberField("safetyDepositAmount", object.safetyDepositAmount);
        jsonGenerator.writeNumberField("pricePerKm", object.pricePerKm);
        jsonGenerator.writeNumberField("freeKmPerDay", object.freeKmPerDay);
        if (writeStartAndEnd) {
            jsonGenerator.writeEndObject();
        }
    }
}
