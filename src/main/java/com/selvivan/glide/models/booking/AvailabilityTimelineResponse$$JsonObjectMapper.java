/*
 * Converts AvailabilityTimelineResponse objects to and from JSON, handing the slot list, the
 * parking and the vehicle to the mappers LoganSquare holds for those types. parse reads one JSON
 * object and routes each field through parseField, which parses nested values in place on the same
 * parser, so each child mapper leaves the parser on its own closing token. serialize writes only
 * the fields that are non-null, and each child object is written with its own braces.
 */
package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;

public final class AvailabilityTimelineResponse$$JsonObjectMapper
    extends JsonMapper<AvailabilityTimelineResponse> {
  /**
   * Looked up once when the class loads, then shared by every parse and serialize call.
   */
  public static final JsonMapper<Parking> COM_SELVIVAN_GLIDE_MODELS_BOOKING_PARKING__JSONOBJECTMAPPER =
      LoganSquare.mapperFor(Parking.class);

  public static final JsonMapper<Vehicle> COM_SELVIVAN_GLIDE_MODELS_BOOKING_VEHICLE__JSONOBJECTMAPPER =
      LoganSquare.mapperFor(Vehicle.class);

  public static final JsonMapper<AvailabilityTimeSlot> COM_SELVIVAN_GLIDE_MODELS_BOOKING_AVAILABILITYTIMESLOT__JSONOBJECTMAPPER =
      LoganSquare.mapperFor(AvailabilityTimeSlot.class);

  @Override
  public AvailabilityTimelineResponse parse(JsonParser jsonParser) throws IOException {
    com.selvivan.glide.models.booking.AvailabilityTimelineResponse instance = new com.selvivan.glide.models.booking.AvailabilityTimelineResponse();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // After a nested object or array has been parsed, the parser sits on its closing token,
      // where skipChildren does nothing. It only skips values left untouched, such as objects
      // under unknown field names.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(com.selvivan.glide.models.booking.AvailabilityTimelineResponse instance,
      String fieldName, JsonParser jsonParser) throws IOException {
    if ("availabilityTimeSlots".equals(fieldName)) {
      // Any value other than an array, including JSON null, sets the list to null rather than to
      // an empty list.
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<AvailabilityTimeSlot> list = new ArrayList<AvailabilityTimeSlot>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          // Each element goes to the slot mapper as it is, so a null or non-object element becomes
          // a null entry. For example, [{...}, null] gives a list of size 2 whose second item is
          // null.
          list.add(COM_SELVIVAN_GLIDE_MODELS_BOOKING_AVAILABILITYTIMESLOT__JSONOBJECTMAPPER.parse(jsonParser));
        }
        instance.setAvailabilityTimeSlots(list);
      }
      else {
        instance.setAvailabilityTimeSlots(null);
      }
    }
    else if ("parking".equals(fieldName)) {
      // The parking mapper returns null when the value is not a JSON object, such as a JSON null.
      instance.setParking(COM_SELVIVAN_GLIDE_MODELS_BOOKING_PARKING__JSONOBJECTMAPPER.parse(jsonParser));
    }
    else if ("vehicle".equals(fieldName)) {
      instance.setVehicle(COM_SELVIVAN_GLIDE_MODELS_BOOKING_VEHICLE__JSONOBJECTMAPPER.parse(jsonParser));
    }
  }

  @Override
  public void serialize(com.selvivan.glide.models.booking.AvailabilityTimelineResponse object,
      JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    ArrayList<AvailabilityTimeSlot> availabilityTimeSlots = object.getAvailabilityTimeSlots();
    // A null list is left out entirely rather than written as JSON null, while an empty list is
    // written as [].
    if (availabilityTimeSlots != null) {
      jsonGenerator.writeFieldName("availabilityTimeSlots");
      jsonGenerator.writeStartArray();

      for (AvailabilityTimeSlot slot : availabilityTimeSlots) {
        // Null entries are dropped, so the two-element list from the parse example is written back
        // with one element.
        if (slot != null) {
          COM_SELVIVAN_GLIDE_MODELS_BOOKING_AVAILABILITYTIMESLOT__JSONOBJECTMAPPER.serialize(slot, jsonGenerator, true);
        }
      }

      jsonGenerator.writeEndArray();
    }

    // Parking and vehicle are likewise left out when null, so reading the output back gives null
    // for them again.
    if (object.getParking() != null) {
      jsonGenerator.writeFieldName("parking");
      COM_SELVIVAN_GLIDE_MODELS_BOOKING_PARKING__JSONOBJECTMAPPER.serialize(object.getParking(), jsonGenerator, true);
    }

    if (object.getVehicle() != null) {
      jsonGenerator.writeFieldName("vehicle");
      COM_SELVIVAN_GLIDE_MODELS_BOOKING_VEHICLE__JSONOBJECTMAPPER.serialize(object.getVehicle(), jsonGenerator, true);
    }

    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
