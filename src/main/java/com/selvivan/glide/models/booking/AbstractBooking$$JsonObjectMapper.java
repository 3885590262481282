/*
 * Writes AbstractBooking instances to JSON and reads individual booking fields back. Nested
 * objects go to mappers looked up once from LoganSquare, and the sharing type goes to its enum
 * converter. parseField matches one field name at a time and calls the matching setter; it expects
 * the parser to sit on that field's value, as a caller's loop over an object's fields leaves it.
 * serialize writes the fields in alphabetical key order and skips null references. parse itself
 * creates no instance.
 */
package com.selvivan.glide.models.booking;

import shared.util.outline.helper.BitMath;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.selvivan.glide.models.custom_fields.CustomFieldValue;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public final class AbstractBooking$$JsonObjectMapper extends JsonMapper<AbstractBooking> {
  public static final SharingType.EnumConverter COM_SELVIVAN_GLIDE_MODELS_BOOKING_SHARINGTYPE_ENUMCONVERTER = new SharingType.EnumConverter();
  /**
   * Each nested mapper is resolved through LoganSquare.mapperFor when this class initialises and
   * is shared by all calls; start and end both use the one DateLocation mapper.
   */
  public static final JsonMapper<RideSharingInfo> COM_SELVIVAN_GLIDE_MODELS_BOOKING_RIDESHARINGINFO__JSONOBJECTMAPPER = LoganSquare.mapperFor(RideSharingInfo.class);
  public static final JsonMapper<ShuttleInfo> COM_SELVIVAN_GLIDE_MODELS_BOOKING_SHUTTLEINFO__JSONOBJECTMAPPER = LoganSquare.mapperFor(ShuttleInfo.class);
  public static final JsonMapper<CarSharingInfo> COM_SELVIVAN_GLIDE_MODELS_BOOKING_CARSHARINGINFO__JSONOBJECTMAPPER = LoganSquare.mapperFor(CarSharingInfo.class);
  public static final JsonMapper<Vehicle> COM_SELVIVAN_GLIDE_MODELS_BOOKING_VEHICLE__JSONOBJECTMAPPER = LoganSquare.mapperFor(Vehicle.class);
  public static final JsonMapper<DateLocation> COM_SELVIVAN_GLIDE_MODELS_BOOKING_DATELOCATION__JSONOBJECTMAPPER = LoganSquare.mapperFor(DateLocation.class);
  public static final JsonMapper<CustomFieldValue> COM_SELVIVAN_GLIDE_MODELS_CUSTOM_FIELDS_CUSTOMFIELDVALUE__JSONOBJECTMAPPER = LoganSquare.mapperFor(CustomFieldValue.class);

  @Override
  public void parseField(AbstractBooking instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("bookingCustomValues".equals(fieldName)) {
      // Only an array value builds a list; a JSON null or any other token stores null, not an
      // empty list. Each nextToken step moves onto the next element, which the CustomFieldValue
      // mapper reads through to its end, until the closing bracket is reached.
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<CustomFieldValue> collection1 = new ArrayList<CustomFieldValue>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          collection1.add(COM_SELVIVAN_GLIDE_MODELS_CUSTOM_FIELDS_CUSTOMFIELDVALUE__JSONOBJECTMAPPER.parse(jsonParser));
        }
        instance.setBookingCustomValues(collection1);
      } else {
        instance.setBookingCustomValues(null);
      }
    }
    else if ("carSharingInfo".equals(fieldName)) {
      instance.setCarSharingInfo(COM_SELVIVAN_GLIDE_MODELS_BOOKING_CARSHARINGINFO__JSONOBJECTMAPPER.parse(jsonParser));
    }
    else if ("comment".equals(fieldName)) {
      instance.setComment(jsonParser.getValueAsString(null));
    }
    else if ("end".equals(fieldName)) {
      instance.setEnd(COM_SELVIVAN_GLIDE_MODELS_BOOKING_DATELOCATION__JSONOBJECTMAPPER.parse(jsonParser));
    }
    else if ("reservedSeats".equals(fieldName)) {
      // getValueAsInt converts numeric text such as "3" to 3 and yields 0 for a JSON null or a
      // value it cannot convert.
      instance.setReservedSeats(jsonParser.getValueAsInt());
    }
    else if ("rideSharingInfo".equals(fieldName)) {
      instance.setRideSharingInfo(COM_SELVIVAN_GLIDE_MODELS_BOOKING_RIDESHARINGINFO__JSONOBJECTMAPPER.parse(jsonParser));
    }
    else if ("shuttleInfo".equals(fieldName)) {
      instance.setShuttleInfo(COM_SELVIVAN_GLIDE_MODELS_BOOKING_SHUTTLEINFO__JSONOBJECTMAPPER.parse(jsonParser));
    }
    else if ("start".equals(fieldName)) {
      instance.setStart(COM_SELVIVAN_GLIDE_MODELS_BOOKING_DATELOCATION__JSONOBJECTMAPPER.parse(jsonParser));
    }
    else if ("type".equals(fieldName)) {
      instance.setType(COM_SELVIVAN_GLIDE_MODELS_BOOKING_SHARINGTYPE_ENUMCONVERTER.parse(jsonParser));
    }
    else if ("vehicle".equals(fieldName)) {
      instance.setVehicle(COM_SELVIVAN_GLIDE_MODELS_BOOKING_VEHICLE__JSONOBJECTMAPPER.parse(jsonParser));
    }
    else if ("voucherCode".equals(fieldName)) {
      instance.setVoucherCode(jsonParser.getValueAsString(null));
    }
  }

  @Override
  public void serialize(AbstractBooking object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    // With writeStartAndEnd false only the fields are written, so the caller opens and closes the
    // object itself, for example to add further fields.
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    ArrayList<CustomFieldValue> bookingCustomValues = object.getBookingCustomValues();
    if (bookingCustomValues != null) {
      // The returned iterator walks the list; null elements are skipped, so a list [a, null, b]
      // writes a two-element array, and writeEndArray closes the array after the last element.
      Iterator iter = BitMath.writeArrayField(jsonGenerator, "bookingCustomValues", bookingCustomValues);
      while (iter.hasNext()) {
        CustomFieldValue item = (CustomFieldValue)iter.next();
        if (item != null) COM_SELVIVAN_GLIDE_MODELS_CUSTOM_FIELDS_CUSTOMFIELDVALUE__JSONOBJECTMAPPER.serialize(item, jsonGenerator, true);
      }
      jsonGenerator.writeEndArray();
    }
    if (object.getCarSharingInfo() != null) {
      // Nested objects are written as a field name followed by the nested mapper's output with its
      // own braces (writeStartAndEnd true); a null reference omits the key entirely.
      jsonGenerator.writeFieldName("carSharingInfo");
      COM_SELVIVAN_GLIDE_MODELS_BOOKING_CARSHARINGINFO__JSONOBJECTMAPPER.serialize(object.getCarSharingInfo(), jsonGenerator, true);
    }
    if (object.getComment() != null) {
      jsonGenerator.writeStringField("comment", object.getComment());
    }
    if (object.getEnd() != null) {
      jsonGenerator.writeFieldName("end");
      COM_SELVIVAN_GLIDE_MODELS_BOOKING_DATELOCATION__JSONOBJECTMAPPER.serialize(object.getEnd(), jsonGenerator, true);
    }
    // reservedSeats is a primitive int, so it is always written, 0 included.
    jsonGenerator.writeNumberField("reservedSeats", object.getReservedSeats());
    if (object.getRideSharingInfo() != null) {
      jsonGenerator.writeFieldName("rideSharingInfo");
      COM_SELVIVAN_GLIDE_MODELS_BOOKING_RIDESHARINGINFO__JSONOBJECTMAPPER.serialize(object.getRideSharingInfo(), jsonGenerator, true);
    }
    if (object.getShuttleInfo() != null) {
      jsonGenerator.writeFieldName("shuttleInfo");
      COM_SELVIVAN_GLIDE_MODELS_BOOKING_SHUTTLEINFO__JSONOBJECTMAPPER.serialize(object.getShuttleInfo(), jsonGenerator, true);
    }
    if (object.getStart() != null) {
      jsonGenerator.writeFieldName("start");
      COM_SELVIVAN_GLIDE_MODELS_BOOKING_DATELOCATION__JSONOBJECTMAPPER.serialize(object.getStart(), jsonGenerator, true);
    }
    // The type is passed to the converter without a null check here.
    COM_SELVIVAN_GLIDE_MODELS_BOOKING_SHARINGTYPE_ENUMCONVERTER.serialize(object.getType(), "type", true, jsonGenerator);
    if (object.getVehicle() != null) {
      jsonGenerator.writeFieldName("vehicle");
      COM_SELVIVAN_GLIDE_MODELS_BOOKING_VEHICLE__JSONOBJECTMAPPER.serialize(object.getVehicle(), jsonGenerator, true);
    }
    if (object.getVoucherCode() != null) {
      jsonGenerator.writeStringField("voucherCode", object.getVoucherCode());
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }

  @Override
  public AbstractBooking parse(JsonParser jsonParser) throws IOException {
    // AbstractBooking is abstract and cannot be instantiated, so no object is built here and the
    // result is null for every input.
    return null;
  }
}
