/*
 * Converts BluetoothInfo objects to and from flat JSON objects holding nine scalar fields. parse
 * checks that the parser is on an object, then feeds each field name and its value to parseField,
 * which matches the name and stores the value through a setter. serialize writes the same names
 * from the getters. On output no field is optional; on input, any absent or unknown field simply
 * leaves the new instance's default in place.
 */
package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class BluetoothInfo$$JsonObjectMapper extends JsonMapper<BluetoothInfo> {
  @Override
  public BluetoothInfo parse(JsonParser jsonParser) throws IOException {
    com.selvivan.glide.models.booking.BluetoothInfo instance = new com.selvivan.glide.models.booking.BluetoothInfo();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // A non-object value, such as null or an array, is skipped whole, and parse returns null
    // instead of an instance.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Every known field is a scalar, so this only matters when a field holds an object or array,
      // which is then skipped.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(com.selvivan.glide.models.booking.BluetoothInfo instance, String fieldName,
      JsonParser jsonParser) throws IOException {
    if ("cruisingRange".equals(fieldName)) {
      // getValueAsInt returns 0 for a null or non-numeric value and converts a numeric string such
      // as "42" to 42. A fractional number such as 12.7 becomes 12.
      instance.setCruisingRange((int) jsonParser.getValueAsInt());
    }
    else if ("engineOn".equals(fieldName)) {
      instance.setEngineOn((boolean) jsonParser.getValueAsBoolean());
    }
    else if ("fuel".equals(fieldName)) {
      instance.setFuel((int) jsonParser.getValueAsInt());
    }
    else if ("gpsTimestamp".equals(fieldName)) {
      instance.setGpsTimestamp((int) jsonParser.getValueAsInt());
    }
    else if ("latitude".equals(fieldName)) {
      // getValueAsDouble likewise gives 0.0 for a null or non-numeric value.
      instance.setLatitude((double) jsonParser.getValueAsDouble());
    }
    else if ("lockedDoors".equals(fieldName)) {
      instance.setLockedDoors((boolean) jsonParser.getValueAsBoolean());
    }
    else if ("lockedImmobilizer".equals(fieldName)) {
      instance.setLockedImmobilizer((boolean) jsonParser.getValueAsBoolean());
    }
    else if ("longitude".equals(fieldName)) {
      instance.setLongitude((double) jsonParser.getValueAsDouble());
    }
    else if ("mileage".equals(fieldName)) {
      instance.setMileage((double) jsonParser.getValueAsDouble());
    }
  }

  @Override
  public void serialize(com.selvivan.glide.models.booking.BluetoothInfo object,
      JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    // All nine fields are written on every call, so unset numbers come out as 0 and unset flags as
    // false.
    jsonGenerator.writeNumberField("cruisingRange", object.getCruisingRange());
    jsonGenerator.writeBooleanField("engineOn", object.isEngineOn());
    jsonGenerator.writeNumberField("fuel", object.getFuel());
    jsonGenerator.writeNumberField("gpsTimestamp", object.getGpsTimestamp());
    jsonGenerator.writeNumberField("latitude", object.getLatitude());
    jsonGenerator.writeBooleanField("lockedDoors", object.isLockedDoors());
    jsonGenerator.writeBooleanField("lockedImmobilizer", object.isLockedImmobilizer());
    jsonGenerator.writeNumberField("longitude", object.getLongitude());
    jsonGenerator.writeNumberField("mileage", object.getMileage());
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
