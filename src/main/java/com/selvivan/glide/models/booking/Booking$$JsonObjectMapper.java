/*
 * Converts Booking objects to and from JSON with LoganSquare, using a Jackson streaming parser and
 * generator. parse walks the fields of one JSON object and hands each name to parseField.
 * parseField fills the Booking's own fields and passes any other name to the AbstractBooking
 * mapper, so inherited fields are read into the same instance. serialize writes the own fields
 * first, then asks that parent mapper to add its fields inside the same object. Nested objects and
 * the two enums go through the shared static mappers and converters declared at the top.
 */
package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class Booking$$JsonObjectMapper extends JsonMapper<Booking> {
  /**
   * Superclass mapper, used for every field name this class does not handle and to write the
   * inherited fields.
   */
  public static final JsonMapper<AbstractBooking> parentObjectMapper = LoganSquare.mapperFor(AbstractBooking.class);
  public static final BookingStatus.EnumConverter COM_SELVIVAN_GLIDE_MODELS_BOOKING_BOOKINGSTATUS_ENUMCONVERTER = new BookingStatus.EnumConverter();
  public static final BookingState.EnumConverter COM_SELVIVAN_GLIDE_MODELS_BOOKING_BOOKINGSTATE_ENUMCONVERTER = new BookingState.EnumConverter();
  public static final JsonMapper<BluetoothInfo> COM_SELVIVAN_GLIDE_MODELS_BOOKING_BLUETOOTHINFO__JSONOBJECTMAPPER = LoganSquare.mapperFor(BluetoothInfo.class);
  public static final JsonMapper<BookingActions> COM_SELVIVAN_GLIDE_MODELS_BOOKING_BOOKINGACTIONS__JSONOBJECTMAPPER = LoganSquare.mapperFor(BookingActions.class);
  public static final JsonMapper<BluetoothToken> COM_SELVIVAN_GLIDE_MODELS_BOOKING_BLUETOOTHTOKEN__JSONOBJECTMAPPER = LoganSquare.mapperFor(BluetoothToken.class);

  @Override
  public Booking parse(JsonParser jsonParser) throws IOException {
    Booking instance = new Booking();
    // A fresh parser has no current token yet, so the first nextToken moves it onto the opening
    // brace; a parser already positioned by a caller is left where it is.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // Any value other than an object, such as JSON null or an array, is skipped whole and yields
    // null instead of a Booking.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    // Each pass reads a field name, moves to its value and lets parseField consume it.
    // skipChildren then jumps past an object or array value that parseField left unread; it does
    // nothing for scalars or for values a nested mapper already consumed.
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(Booking instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("allowedActions".equals(fieldName)) {
      instance.setAllowedActions(COM_SELVIVAN_GLIDE_MODELS_BOOKING_BOOKINGACTIONS__JSONOBJECTMAPPER.parse(jsonParser));
    } else if ("bluetoothInfoEnd".equals(fieldName)) {
      instance.setBluetoothInfoEnd(COM_SELVIVAN_GLIDE_MODELS_BOOKING_BLUETOOTHINFO__JSONOBJECTMAPPER.parse(jsonParser));
    } else if ("bluetoothInfoStart".equals(fieldName)) {
      instance.setBluetoothInfoStart(COM_SELVIVAN_GLIDE_MODELS_BOOKING_BLUETOOTHINFO__JSONOBJECTMAPPER.parse(jsonParser));
    } else if ("bluetoothToken".equals(fieldName)) {
      instance.setBluetoothToken(COM_SELVIVAN_GLIDE_MODELS_BOOKING_BLUETOOTHTOKEN__JSONOBJECTMAPPER.parse(jsonParser));
    } else if ("comment".equals(fieldName)) {
      // getValueAsString(null) gives null for JSON null and for object or array values.
      instance.setComment(jsonParser.getValueAsString(null));
    } else if ("id".equals(fieldName)) {
      instance.setId(jsonParser.getValueAsString(null));
    } else if ("state".equals(fieldName)) {
      instance.setState(COM_SELVIVAN_GLIDE_MODELS_BOOKING_BOOKINGSTATE_ENUMCONVERTER.parse(jsonParser));
    } else if ("status".equals(fieldName)) {
      instance.setStatus(COM_SELVIVAN_GLIDE_MODELS_BOOKING_BOOKINGSTATUS_ENUMCONVERTER.parse(jsonParser));
    } else {
      // Names not matched above go to the AbstractBooking mapper, which sets inherited fields on
      // this same instance.
      parentObjectMapper.parseField(instance, fieldName, jsonParser);
    }
  }

  @Override
  public void serialize(Booking object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    // Null object and string fields are left out of the output rather than written as JSON null.
    if (object.getAllowedActions() != null) {
      jsonGenerator.writeFieldName("allowedActions");
      COM_SELVIVAN_GLIDE_MODELS_BOOKING_BOOKINGACTIONS__JSONOBJECTMAPPER.serialize(object.getAllowedActions(), jsonGenerator, true);
    }
    if (object.getBluetoothInfoEnd() != null) {
      jsonGenerator.writeFieldName("bluetoothInfoEnd");
      COM_SELVIVAN_GLIDE_MODELS_BOOKING_BLUETOOTHINFO__JSONOBJECTMAPPER.serialize(object.getBluetoothInfoEnd(), jsonGenerator, true);
    }
    if (object.getBluetoothInfoStart() != null) {
      jsonGenerator.writeFieldName("bluetoothInfoStart");
      COM_SELVIVAN_GLIDE_MODELS_BOOKING_BLUETOOTHINFO__JSONOBJECTMAPPER.serialize(object.getBluetoothInfoStart(), jsonGenerator, true);
    }
    if (object.getBluetoothToken() != null) {
      jsonGenerator.writeFieldName("bluetoothToken");
      COM_SELVIVAN_GLIDE_MODELS_BOOKING_BLUETOOTHTOKEN__JSONOBJECTMAPPER.serialize(object.getBluetoothToken(), jsonGenerator, true);
    }
    if (object.getComment() != null) {
      jsonGenerator.writeStringField("comment", object.getComment());
    }
    if (object.getId() != null) {
      jsonGenerator.writeStringField("id", object.getId());
    }
    // The enum converters write the field name and the converted value themselves, so no
    // writeFieldName call comes before these two calls.
    COM_SELVIVAN_GLIDE_MODELS_BOOKING_BOOKINGSTATE_ENUMCONVERTER.serialize(object.getState(), "state", true, jsonGenerator);
    COM_SELVIVAN_GLIDE_MODELS_BOOKING_BOOKINGSTATUS_ENUMCONVERTER.serialize(object.getStatus(), "status", true, jsonGenerator);
    // Passing false stops the parent from opening a second object, so the inherited fields land
    // inside this Booking's braces, before the closing brace written below.
    parentObjectMapper.serialize(object, jsonGenerator, false);
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
