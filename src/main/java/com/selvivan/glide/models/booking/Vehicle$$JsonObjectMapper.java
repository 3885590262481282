/*
 * Converts Vehicle objects to and from JSON for LoganSquare, streaming through Jackson's parser
 * and generator. parse walks the object's fields and hands each value to parseField, which matches
 * the key and calls the matching Vehicle setter. Nested coordinates and fuel level go to their own
 * mappers, and the two enums go to their converters. serialize writes the same keys in the same
 * alphabetical order and skips any null reference field.
 */
package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class Vehicle$$JsonObjectMapper extends JsonMapper<Vehicle> {
    /**
     * The converters and nested mappers are resolved once when the class loads and are shared by
     * every parse and serialize call.
     */
    public static final FuelType.EnumConverter COM_SELVIVAN_GLIDE_MODELS_BOOKING_FUELTYPE_ENUMCONVERTER = new FuelType.EnumConverter();
    public static final TransmissionType.EnumConverter COM_SELVIVAN_GLIDE_MODELS_BOOKING_TRANSMISSIONTYPE_ENUMCONVERTER = new TransmissionType.EnumConverter();
    public static final JsonMapper<FuelLevel> COM_SELVIVAN_GLIDE_MODELS_BOOKING_FUELLEVEL__JSONOBJECTMAPPER = LoganSquare.mapperFor(FuelLevel.class);
    public static final JsonMapper<Coordinates> COM_SELVIVAN_GLIDE_MODELS_BOOKING_COORDINATES__JSONOBJECTMAPPER = LoganSquare.mapperFor(Coordinates.class);

    @Override
    public Vehicle parse(JsonParser jsonParser) throws IOException {
        Vehicle instance = new Vehicle();
        // A parser that has not read anything yet has no current token, so it is advanced once to
        // reach the object's opening brace.
        if (jsonParser.getCurrentToken() == null) {
            jsonParser.nextToken();
        }
        // Any other value, such as JSON null or an array, is skipped whole and yields null rather
        // than a half-filled Vehicle.
        if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
            jsonParser.skipChildren();
            return null;
        }
        // Each pass starts on a field name: the name is read, the parser moves to the value, and
        // skipChildren then jumps past any object or array value that parseField left unread, such
        // as an unknown key holding an object. After a nested mapper has consumed its object, the
        // current token is its closing brace, which skipChildren leaves alone.
        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jsonParser.getCurrentName();
            jsonParser.nextToken();
            parseField(instance, fieldName, jsonParser);
            jsonParser.skipChildren();
        }
        return instance;
    }

    @Override
    public void parseField(Vehicle instance, String fieldName, JsonParser jsonParser) throws IOException {
        // Keys not listed here are ignored, so the field keeps its default.
        if ("accessories".equals(fieldName)) {
            // Only a JSON array produces a list; null or any other value sets accessories to null.
            // Each element goes through getValueAsString, so a null element becomes a null entry:
            // ["GPS", null] gives a two-item list.
            if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
                ArrayList<String> collection = new ArrayList<String>();
                while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                    collection.add(jsonParser.getValueAsString(null));
                }
                instance.setAccessories(collection);
            }
            else {
                instance.setAccessories(null);
            }
        } else if ("brand".equals(fieldName)) {
            // getValueAsString(null) returns null for JSON null and for objects or arrays, and
            // gives the text of a number or boolean, so "brand": 5 stores "5".
            instance.setBrand(jsonParser.getValueAsString(null));
        } else if ("category".equals(fieldName)) {
            instance.setCategory(jsonParser.getValueAsString(null));
        } else if ("color".equals(fieldName)) {
            instance.setColor(jsonParser.getValueAsString(null));
        } else if ("coordinates".equals(fieldName)) {
            instance.setCoordinates(COM_SELVIVAN_GLIDE_MODELS_BOOKING_COORDINATES__JSONOBJECTMAPPER.parse(jsonParser));
        } else if ("fuelCardPinCode".equals(fieldName)) {
            instance.setFuelCardPinCode(jsonParser.getValueAsString(null));
        } else if ("fuelLevel".equals(fieldName)) {
            instance.setFuelLevel(COM_SELVIVAN_GLIDE_MODELS_BOOKING_FUELLEVEL__JSONOBJECTMAPPER.parse(jsonParser));
        } else if ("fuelType".equals(fieldName)) {
            instance.setFuelType(COM_SELVIVAN_GLIDE_MODELS_BOOKING_FUELTYPE_ENUMCONVERTER.parse(jsonParser));
        } else if ("id".equals(fieldName)) {
            instance.setId(jsonParser.getValueAsString(null));
        } else if ("model".equals(fieldName)) {
            instance.setModel(jsonParser.getValueAsString(null));
        } else if ("pictureUrl".equals(fieldName)) {
            instance.setPictureUrl(jsonParser.getValueAsString(null));
        } else if ("registrationNumber".equals(fieldName)) {
            instance.setRegistrationNumber(jsonParser.getValueAsString(null));
        } else if ("seats".equals(fieldName)) {
            // getValueAsInt falls back to 0 for null or for text that is not a number, so an
            // unparseable seat count reads as 0.
            instance.setSeats(jsonParser.getValueAsInt());
        } else if ("serviceLevel".equals(fieldName)) {
            instance.setServiceLevel(jsonParser.getValueAsString(null));
        } else if ("transmissionType".equals(fieldName)) {
            instance.setTransmissionType(COM_SELVIVAN_GLIDE_MODELS_BOOKING_TRANSMISSIONTYPE_ENUMCONVERTER.parse(jsonParser));
        } else if ("type".equals(fieldName)) {
            instance.setType(jsonParser.getValueAsString(null));
        } else if ("version".equals(fieldName)) {
            instance.setVersion(jsonParser.getValueAsString(null));
        }
    }

    @Override
    public void serialize(Vehicle object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
        // With writeStartAndEnd false, the fields are written into an object that the caller has
        // already opened and will close.
        if (writeStartAndEnd) {
            jsonGenerator.writeStartObject();
        }
        List<String> lcoordinationsAccessories = object.getAccessories();
        // A null list omits the key entirely, while null elements are dropped from the written
        // array, so ["GPS", null] round-trips as ["GPS"].
        if (lcoordinationsAccessories != null) {
            jsonGenerator.writeFieldName("accessories");
            jsonGenerator.writeStartArray();
            for (String element : lcoordinationsAccessories) {
                if (element != null) {
                    jsonGenerator.writeString(element);
                }
            }
            jsonGenerator.writeEndArray();
        }
        if (object.getBrand() != null) {
            jsonGenerator.writeStringField("brand", object.getBrand());
        }
        if (object.getCategory() != null) {
            jsonGenerator.writeStringField("category", object.getCategory());
        }
        if (object.getColor() != null) {
            jsonGenerator.writeStringField("color", object.getColor());
        }
        if (object.getCoordinates() != null) {
            jsonGenerator.writeFieldName("coordinates");
            // The nested mapper is told to write its own braces, because only the field name has
            // been written here.
            COM_SELVIVAN_GLIDE_MODELS_BOOKING_COORDINATES__JSONOBJECTMAPPER.serialize(object.getCoordinates(), jsonGenerator, true);
        }
        if (object.getFuelCardPinCode() != null) {
            jsonGenerator.writeStringField("fuelCardPinCode", object.getFuelCardPinCode());
        }
        if (object.getFuelLevel() != null) {
            jsonGenerator.writeFieldName("fuelLevel");
            COM_SELVIVAN_GLIDE_MODELS_BOOKING_FUELLEVEL__JSONOBJECTMAPPER.serialize(object.getFuelLevel(), jsonGenerator, true);
        }
        // The enum goes to its converter with no null check here, together with the key name for
        // it to write.
        COM_SELVIVAN_GLIDE_MODELS_BOOKING_FUELTYPE_ENUMCONVERTER.serialize(object.getFuelType(), "fuelType", true, jsonGenerator);
        if (object.getId() != null) {
            jsonGenerator.writeStringField("id", object.getId());
        }
        if (object.getModel() != null) {
            jsonGenerator.writeStringField("model", object.getModel());
        }
        if (object.getPictureUrl() != null) {
            jsonGenerator.writeStringField("pictureUrl", object.getPictureUrl());
        }
        if (object.getRegistrationNumber() != null) {
            jsonGenerator.writeStringField("registrationNumber", object.getRegistrationNumber());
        }
        // seats is a primitive, so it is always written, as 0 when never set.
        jsonGenerator.writeNumberField("seats", object.getSeats());
        if (object.getServiceLevel() != null) {
            jsonGenerator.writeStringField("serviceLevel", object.getServiceLevel());
        }
        COM_SELVIVAN_GLIDE_MODELS_BOOKING_TRANSMISSIONTYPE_ENUMCONVERTER.serialize(object.getTransmissionType(), "transmissionType", true, jsonGenerator);
        if (object.getType() != null) {
            jsonGenerator.writeStringField("type", object.getType());
        }
        if (object.getVersion() != null) {
            jsonGenerator.writeStringField("version", object.getVersion());
        }
        if (writeStartAndEnd) {
            jsonGenerator.writeEndObject();
        }
    }
}
