/*
 * Converts ShuttleInfo to and from JSON with LoganSquare's streaming mapper on Jackson's parser
 * and generator. parse walks one object key by key and hands each value to parseField, which fills
 * the four known fields and passes the nested shuttleCompany object to the Company mapper.
 * serialize writes the same keys back, always writing both numbers but leaving out a null routeId
 * or shuttleCompany.
 */
package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.selvivan.glide.models.account.Company;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class ShuttleInfo$$JsonObjectMapper extends JsonMapper<ShuttleInfo> {
    /**
     * Looked up once when this class loads, then shared by parse and serialize for the nested
     * company.
     */
    public static final JsonMapper<Company> COM_SELVIVAN_GLIDE_MODELS_ACCOUNT_COMPANY__JSONOBJECTMAPPER = LoganSquare.mapperFor(Company.class);

    @Override
    public ShuttleInfo parse(JsonParser jsonParser) throws IOException {
        ShuttleInfo instance = new ShuttleInfo();
        // A fresh parser has no current token, so it is moved onto the first one; a parser already
        // positioned by an enclosing mapper is left alone.
        if (jsonParser.getCurrentToken() == null) {
            jsonParser.nextToken();
        }
        // A JSON null, array or scalar here is skipped as a whole and gives null, not an empty
        // ShuttleInfo.
        if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
            jsonParser.skipChildren();
            return null;
        }
        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jsonParser.getCurrentName();
            jsonParser.nextToken();
            parseField(instance, fieldName, jsonParser);
            // Skips what parseField left unread, such as an object under an unknown key; after a
            // scalar or a fully read nested object it does nothing.
            jsonParser.skipChildren();
        }
        return instance;
    }

    @Override
    public void parseField(ShuttleInfo instance, String fieldName, JsonParser jsonParser) throws IOException {
        if ("duration".equals(fieldName)) {
            // JSON null or text that isn't a number gives 0.0 here.
            instance.setDuration((double) jsonParser.getValueAsDouble());
        } else if ("price".equals(fieldName)) {
            instance.setPrice((double) jsonParser.getValueAsDouble());
        } else if ("routeId".equals(fieldName)) {
            instance.setRouteId(jsonParser.getValueAsString(null));
        } else if ("shuttleCompany".equals(fieldName)) {
            instance.setShuttleCompany(COM_SELVIVAN_GLIDE_MODELS_ACCOUNT_COMPANY__JSONOBJECTMAPPER.parse(jsonParser));
        }
    }

    @Override
    public void serialize(ShuttleInfo object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
        // False lets a caller write these fields into an object it has already opened.
        if (writeStartAndEnd) {
            jsonGenerator.writeStartObject();
        }
        jsonGenerator.writeNumberField("duration", object.getDuration());
        jsonGenerator.writeNumberField("price", object.getPrice());
        if (object.getRouteId() != null) {
            jsonGenerator.writeStringField("routeId", object.getRouteId());
        }
        if (object.getShuttleCompany() != null) {
            jsonGenerator.writeFieldName("shuttleCompany");
            COM_SELVIVAN_GLIDE_MODELS_ACCOUNT_COMPANY__JSONOBJECTMAPPER.serialize(object.getShuttleCompany(), jsonGenerator, true);
        }
        if (writeStartAndEnd) {
            jsonGenerator.writeEndObject();
        }
    }
}
