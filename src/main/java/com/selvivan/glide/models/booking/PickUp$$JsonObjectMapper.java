/*
 * Converts PickUp objects to and from JSON. parse steps through one object's fields, and
 * parseField routes address and coordinates to their own mappers and date through a string
 * converter. serialize writes the same keys back and omits nested objects that are null.
 */
package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.selvivan.glide.models.account.Address;
import com.selvivan.glide.utils.converter.StringFromDateHourMinuteConverter;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class PickUp$$JsonObjectMapper extends JsonMapper<PickUp> {
  /**
   * One converter and two mappers, created or looked up once at class load and shared by every
   * call.
   */
  public static final StringFromDateHourMinuteConverter COM_SELVIVAN_GLIDE_UTILS_CONVERTER_STRINGFROMDATEHOURMINUTECONVERTER = new StringFromDateHourMinuteConverter();
  public static final JsonMapper<Coordinates> COM_SELVIVAN_GLIDE_MODELS_BOOKING_COORDINATES__JSONOBJECTMAPPER = LoganSquare.mapperFor(Coordinates.class);
  public static final JsonMapper<Address> COM_SELVIVAN_GLIDE_MODELS_ACCOUNT_ADDRESS__JSONOBJECTMAPPER = LoganSquare.mapperFor(Address.class);

  @Override
  public PickUp parse(JsonParser jsonParser) throws IOException {
    PickUp instance = new PickUp();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // A non-object value, such as JSON null, gives null rather than an empty PickUp.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Skips any value parseField did not consume, including a whole object under an unrecognised
      // key, which keeps the loop aligned on field names.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(PickUp instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("address".equals(fieldName)) {
      // The nested mapper returns null when the value is not an object, so "address": null leaves
      // the field null.
      instance.setAddress(COM_SELVIVAN_GLIDE_MODELS_ACCOUNT_ADDRESS__JSONOBJECTMAPPER.parse(jsonParser));
    }
    else if ("coordinates".equals(fieldName)) {
      instance.setCoordinates(COM_SELVIVAN_GLIDE_MODELS_BOOKING_COORDINATES__JSONOBJECTMAPPER.parse(jsonParser));
    }
    else if ("date".equals(fieldName)) {
      instance.setDate(COM_SELVIVAN_GLIDE_UTILS_CONVERTER_STRINGFROMDATEHOURMINUTECONVERTER.parse(jsonParser));
    }
  }

  @Override
  public void serialize(PickUp object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.getAddress() != null) {
      jsonGenerator.writeFieldName("address");
      COM_SELVIVAN_GLIDE_MODELS_ACCOUNT_ADDRESS__JSONOBJECTMAPPER.serialize(object.getAddress(), jsonGenerator, true);
    }
    if (object.getCoordinates() != null) {
      jsonGenerator.writeFieldName("coordinates");
      COM_SELVIVAN_GLIDE_MODELS_BOOKING_COORDINATES__JSONOBJECTMAPPER.serialize(object.getCoordinates(), jsonGenerator, true);
    }
    // Unlike the two nested objects, date has no null check here. The converter receives the field
    // name and writes the key itself, so whether a null date produces output is up to the
    // converter.
    COM_SELVIVAN_GLIDE_UTILS_CONVERTER_STRINGFROMDATEHOURMINUTECONVERTER.serialize(object.getDate(), "date", true, jsonGenerator);
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
