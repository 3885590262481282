/*
 * Converts SearchDateLocation to and from JSON. The address is delegated to the SearchAddress
 * mapper, the date passes through SearchBookingStringFromDateHourMinuteConverter, and siteId is a
 * plain string. parse walks the object's keys through parseField, and serialize writes them back
 * in the order address, date, siteId.
 */
package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.selvivan.glide.utils.converter.SearchBookingStringFromDateHourMinuteConverter;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class SearchDateLocation$$JsonObjectMapper extends JsonMapper<SearchDateLocation> {
    /**
     * A single converter instance is shared by every parse and serialize call of this mapper.
     */
    public static final SearchBookingStringFromDateHourMinuteConverter COM_SELVIVAN_GLIDE_UTILS_CONVERTER_SEARCHBOOKINGSTRINGFROMDATEHOURMINUTECONVERTER = new SearchBookingStringFromDateHourMinuteConverter();
    public static final JsonMapper<SearchAddress> COM_SELVIVAN_GLIDE_MODELS_BOOKING_SEARCHADDRESS__JSONOBJECTMAPPER = LoganSquare.mapperFor(SearchAddress.class);

    @Override
    public SearchDateLocation parse(JsonParser jsonParser) throws IOException {
        SearchDateLocation instance = new SearchDateLocation();
        if (jsonParser.getCurrentToken() == null) {
            jsonParser.nextToken();
        }
        if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
            jsonParser.skipChildren();
            // A non-object value, including JSON null for a start or end location, yields null.
            return null;
        }
        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jsonParser.getCurrentName();
            jsonParser.nextToken();
            parseField(instance, fieldName, jsonParser);
            jsonParser.skipChildren();
        }
        return instance;
    }

    @Override
    public void parseField(SearchDateLocation instance, String fieldName, JsonParser jsonParser) throws IOException {
        if ("address".equals(fieldName)) {
            instance.setAddress(COM_SELVIVAN_GLIDE_MODELS_BOOKING_SEARCHADDRESS__JSONOBJECTMAPPER.parse(jsonParser));
        } else if ("date".equals(fieldName)) {
            // The converter reads the current value token and returns the DateTime stored on the
            // instance.
            instance.setDate(COM_SELVIVAN_GLIDE_UTILS_CONVERTER_SEARCHBOOKINGSTRINGFROMDATEHOURMINUTECONVERTER.parse(jsonParser));
        } else if ("siteId".equals(fieldName)) {
            // A JSON null or a non-scalar value gives a null siteId.
            instance.setSiteId(jsonParser.getValueAsString(null));
        }
    }

    @Override
    public void serialize(SearchDateLocation object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
        if (writeStartAndEnd) {
            jsonGenerator.writeStartObject();
        }
        if (object.getAddress() != null) {
            jsonGenerator.writeFieldName("address");
            COM_SELVIVAN_GLIDE_MODELS_BOOKING_SEARCHADDRESS__JSONOBJECTMAPPER.serialize(object.getAddress(), jsonGenerator, true);
        }
        // Unlike address and siteId, the date reaches the converter without a null check, and true
        // asks it to write the "date" key itself.
        COM_SELVIVAN_GLIDE_UTILS_CONVERTER_SEARCHBOOKINGSTRINGFROMDATEHOURMINUTECONVERTER.serialize(object.getDate(), "date", true, jsonGenerator);
        if (object.getSiteId() != null) {
            jsonGenerator.writeStringField("siteId", object.getSiteId());
        }
        if (writeStartAndEnd) {
            jsonGenerator.writeEndObject();
        }
    }
}
