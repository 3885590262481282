/*
 * Converts DateLocation objects to and from JSON for LoganSquare, using Jackson's streaming parser
 * and generator. parse walks the fields of one JSON object and passes each name to parseField.
 * parseField hands the nested address, coordinates and parking objects to their own mappers and
 * the date to a string converter. serialize writes the same fields back in the reverse direction.
 * The three nested mappers and the converter are static, so they are created once and shared by
 * every call.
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

public final class DateLocation$$JsonObjectMapper extends JsonMapper<DateLocation> {
  public static final StringFromDateHourMinuteConverter COM_SELVIVAN_GLIDE_UTILS_CONVERTER_STRINGFROMDATEHOURMINUTECONVERTER = new StringFromDateHourMinuteConverter();
  public static final JsonMapper<Coordinates> COM_SELVIVAN_GLIDE_MODELS_BOOKING_COORDINATES__JSONOBJECTMAPPER = LoganSquare.mapperFor(Coordinates.class);
  public static final JsonMapper<Parking> COM_SELVIVAN_GLIDE_MODELS_BOOKING_PARKING__JSONOBJECTMAPPER = LoganSquare.mapperFor(Parking.class);
  public static final JsonMapper<Address> COM_SELVIVAN_GLIDE_MODELS_ACCOUNT_ADDRESS__JSONOBJECTMAPPER = LoganSquare.mapperFor(Address.class);

  @Override
  public DateLocation parse(JsonParser jsonParser) throws IOException {
    // The instance is built before the token check and is thrown away when the input is not an
    // object.
    DateLocation instance = new DateLocation();
    // A parser that has not been advanced yet sits on no token, so this step lets the same mapper
    // start at the top level or inside an enclosing object.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // Anything other than an object, such as a JSON null, is skipped whole and yields null, so the
    // caller's field ends up null.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    // Each pass starts on a FIELD_NAME token and steps to its value; the skipChildren call
    // afterwards skips the nested object or array of an unknown field, so the loop stays aligned
    // on the next field name.
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(DateLocation instance, String fieldName, JsonParser jsonParser) throws IOException {
    // Field names not matched here are ignored.
    if ("address".equals(fieldName)) {
      instance.setAddress(COM_SELVIVAN_GLIDE_MODELS_ACCOUNT_ADDRESS__JSONOBJECTMAPPER.parse(jsonParser));
    } else if ("coordinates".equals(fieldName)) {
      instance.setCoordinates(COM_SELVIVAN_GLIDE_MODELS_BOOKING_COORDINATES__JSONOBJECTMAPPER.parse(jsonParser));
    } else if ("date".equals(fieldName)) {
      instance.setDate(COM_SELVIVAN_GLIDE_UTILS_CONVERTER_STRINGFROMDATEHOURMINUTECONVERTER.parse(jsonParser));
    } else if ("parking".equals(fieldName)) {
      instance.setParking(COM_SELVIVAN_GLIDE_MODELS_BOOKING_PARKING__JSONOBJECTMAPPER.parse(jsonParser));
    }
  }

  @Override
  public void serialize(DateLocation object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    // When false, the fields are written into an object that the caller has already opened and
    // will close.
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    // Null nested values are left out entirely, and parsing then leaves them null, so a round trip
    // keeps them null.
    if (object.getAddress() != null) {
      jsonGenerator.writeFieldName("address");
      COM_SELVIVAN_GLIDE_MODELS_ACCOUNT_ADDRESS__JSONOBJECTMAPPER.serialize(object.getAddress(), jsonGenerator, true);
    }
    if (object.getCoordinates() != null) {
      jsonGenerator.writeFieldName("coordinates");
      COM_SELVIVAN_GLIDE_MODELS_BOOKING_COORDINATES__JSONOBJECTMAPPER.serialize(object.getCoordinates(), jsonGenerator, true);
    }
    // Unlike the other fields, date has no null check here; the converter receives the value and
    // the key together.
    COM_SELVIVAN_GLIDE_UTILS_CONVERTER_STRINGFROMDATEHOURMINUTECONVERTER.serialize(object.getDate(), "date", true, jsonGenerator);
    if (object.getParking() != null) {
      jsonGenerator.writeFieldName("parking");
      COM_SELVIVAN_GLIDE_MODELS_BOOKING_PARKING__JSONOBJECTMAPPER.serialize(object.getParking(), jsonGenerator, true);
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
