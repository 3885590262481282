/*
 * Converts Site to and from JSON with LoganSquare's streaming mapper. parse walks one object key
 * by key and passes each value to parseField, which sets id and name as strings, timeUnitOfBooking
 * as an int, and hands the nested address object to the Address mapper. serialize writes the same
 * keys, omitting any null address, id or name but always writing timeUnitOfBooking. A site read
 * without that key therefore holds 0 and is written back with 0.
 */
package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.selvivan.glide.models.account.Address;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class Site$$JsonObjectMapper extends JsonMapper<Site> {
    /**
     * Looked up once at class load and shared by parse and serialize for the nested address.
     */
    public static final JsonMapper<Address> COM_SELVIVAN_GLIDE_MODELS_ACCOUNT_ADDRESS__JSONOBJECTMAPPER = LoganSquare.mapperFor(Address.class);

    @Override
    public Site parse(JsonParser jsonParser) throws IOException {
        Site instance = new Site();
        // Moves a fresh parser onto its first token; one placed by an enclosing mapper already has
        // one.
        if (jsonParser.getCurrentToken() == null) {
            jsonParser.nextToken();
        }
        // Anything that isn't an object, such as a JSON null, is skipped and gives null.
        if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
            jsonParser.skipChildren();
            return null;
        }
        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jsonParser.getCurrentName();
            jsonParser.nextToken();
            parseField(instance, fieldName, jsonParser);
            // Skips an unread nested value under an unknown key; a no-op after scalars or a fully
            // parsed address.
            jsonParser.skipChildren();
        }
        return instance;
    }

    @Override
    public void parseField(Site instance, String fieldName, JsonParser jsonParser) throws IOException {
        if ("address".equals(fieldName)) {
            instance.setAddress(COM_SELVIVAN_GLIDE_MODELS_ACCOUNT_ADDRESS__JSONOBJECTMAPPER.parse(jsonParser));
        } else if ("id".equals(fieldName)) {
            instance.setId(jsonParser.getValueAsString(null));
        } else if ("name".equals(fieldName)) {
            instance.setName(jsonParser.getValueAsString(null));
        } else if ("timeUnitOfBooking".equals(fieldName)) {
            // Text that isn't a number, or JSON null, gives 0.
            instance.setTimeUnitOfBooking(jsonParser.getValueAsInt());
        }
    }

    @Override
    public void serialize(Site object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
        if (writeStartAndEnd) {
            jsonGenerator.writeStartObject();
        }
        if (object.getAddress() != null) {
            jsonGenerator.writeFieldName("address");
            // True because the address is its own JSON object after the field name.
            COM_SELVIVAN_GLIDE_MODELS_ACCOUNT_ADDRESS__JSONOBJECTMAPPER.serialize(object.getAddress(), jsonGenerator, true);
        }
        if (object.getId() != null) {
            jsonGenerator.writeStringField("id", object.getId());
        }
        if (object.getName() != null) {
            jsonGenerator.writeStringField("name", object.getName());
        }
        jsonGenerator.writeNumberField("timeUnitOfBooking", object.getTimeUnitOfBooking());
        if (writeStartAndEnd) {
            jsonGenerator.writeEndObject();
        }
    }
}
