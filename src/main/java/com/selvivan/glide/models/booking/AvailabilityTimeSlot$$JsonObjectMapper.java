/*
 * Converts AvailabilityTimeSlot objects to and from JSON with the LoganSquare mapper API over
 * Jackson's streaming parser and generator. parse checks that the parser is on one JSON object and
 * hands each field to parseField, which fills the new instance by name. serialize writes the same
 * three fields back. Both date fields go through one shared FlexibleSearchDateConverter instance.
 */
package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.JsonMapper;
import com.selvivan.glide.utils.converter.FlexibleSearchDateConverter;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class AvailabilityTimeSlot$$JsonObjectMapper
    extends JsonMapper<AvailabilityTimeSlot> {
  /**
   * A single converter, shared by parse and serialize, handles both the start and end dates.
   */
  public static final FlexibleSearchDateConverter COM_SELVIVAN_GLIDE_UTILS_CONVERTER_FLEXIBLESEARCHDATECONVERTER =
      new FlexibleSearchDateConverter();

  @Override
  public AvailabilityTimeSlot parse(JsonParser jsonParser) throws IOException {
    com.selvivan.glide.models.booking.AvailabilityTimeSlot instance = new com.selvivan.glide.models.booking.AvailabilityTimeSlot();
    // A fresh parser has no current token yet, so it is advanced once. A parser already positioned
    // on the object, as when this mapper reads a list element, is left where it is.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // Anything other than an object, such as a JSON null or an array, is skipped whole and yields
    // null rather than an empty slot.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Skips any nested object or array value that parseField did not consume, such as an unknown
      // field holding an object. On scalar values it does nothing.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(com.selvivan.glide.models.booking.AvailabilityTimeSlot instance,
      String fieldName, JsonParser jsonParser) throws IOException {
    // Field names not matched here fall through every branch and are ignored, so the instance
    // keeps its defaults for them.
    if ("end".equals(fieldName)) {
      instance.setEnd(COM_SELVIVAN_GLIDE_UTILS_CONVERTER_FLEXIBLESEARCHDATECONVERTER.parse(jsonParser));
    }
    else if ("parkingClosed".equals(fieldName)) {
      // getValueAsBoolean gives false for a null or non-boolean value, which is the same result as
      // an absent field.
      instance.setParkingClosed((boolean) jsonParser.getValueAsBoolean());
    }
    else if ("start".equals(fieldName)) {
      instance.setStart(COM_SELVIVAN_GLIDE_UTILS_CONVERTER_FLEXIBLESEARCHDATECONVERTER.parse(jsonParser));
    }
  }

  @Override
  public void serialize(com.selvivan.glide.models.booking.AvailabilityTimeSlot object,
      JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    COM_SELVIVAN_GLIDE_UTILS_CONVERTER_FLEXIBLESEARCHDATECONVERTER.serialize(object.getEnd(), "end", true, jsonGenerator);
    // parkingClosed is written on every call, so a slot parsed without it comes back out as false.
    jsonGenerator.writeBooleanField("parkingClosed", object.isParkingClosed());
    COM_SELVIVAN_GLIDE_UTILS_CONVERTER_FLEXIBLESEARCHDATECONVERTER.serialize(object.getStart(), "start", true, jsonGenerator);
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
