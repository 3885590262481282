/*
 * Converts ParkingSchedule objects to and from JSON over a streaming parser and generator. parse
 * walks the fields of one object and hands each name to parseField, which sets the flag and passes
 * each element of the two slot arrays to the shared slot mappers. serialize writes the same three
 * keys back. A key the JSON lacks keeps its default, so a missing alwaysOpen reads as false and a
 * missing list stays null.
 */
package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public final class ParkingSchedule$$JsonObjectMapper extends JsonMapper<ParkingSchedule> {
  /**
   * Mappers for the two slot element types, looked up once from LoganSquare when this class loads
   * and shared by every parse and serialize call.
   */
  public static final JsonMapper<ParkingOneTimeSlot> COM_SELVIVAN_GLIDE_MODELS_BOOKING_PARKINGONETIMESLOT__JSONOBJECTMAPPER = LoganSquare.mapperFor(ParkingOneTimeSlot.class);
  public static final JsonMapper<ParkingRecurringSlot> COM_SELVIVAN_GLIDE_MODELS_BOOKING_PARKINGRECURRINGSLOT__JSONOBJECTMAPPER = LoganSquare.mapperFor(ParkingRecurringSlot.class);

  @Override
  public ParkingSchedule parse(JsonParser jsonParser) throws IOException {
    ParkingSchedule instance = new ParkingSchedule();
    // A fresh parser has no current token yet, so it is advanced once; a parser already positioned
    // by an enclosing mapper is left where it is.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // Anything but an object, such as a JSON null, is skipped and yields null rather than an empty
    // schedule.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Consumes whatever value parseField left unread, such as an object under an unknown key, so
      // the next nextToken lands on the next field name.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(ParkingSchedule instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("alwaysOpen".equals(fieldName)) {
      instance.setAlwaysOpen(jsonParser.getValueAsBoolean());
    }
    else if ("oneTimeSlots".equals(fieldName)) {
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<ParkingOneTimeSlot> collection1 = new ArrayList<ParkingOneTimeSlot>();
        // Each element parse ends on that element's closing token, so the next nextToken reaches
        // the following element or END_ARRAY. A null element parses to null and is kept in the
        // list.
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          collection1.add(COM_SELVIVAN_GLIDE_MODELS_BOOKING_PARKINGONETIMESLOT__JSONOBJECTMAPPER.parse(jsonParser));
        }
        instance.setOneTimeSlots(collection1);
      } else {
        // A non-array value, including null, sets the list to null rather than to an empty list.
        instance.setOneTimeSlots(null);
      }
    }
    else if ("recurringSlots".equals(fieldName)) {
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<ParkingRecurringSlot> collection2 = new ArrayList<ParkingRecurringSlot>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          collection2.add(COM_SELVIVAN_GLIDE_MODELS_BOOKING_PARKINGRECURRINGSLOT__JSONOBJECTMAPPER.parse(jsonParser));
        }
        instance.setRecurringSlots(collection2);
      } else {
        instance.setRecurringSlots(null);
      }
    }
  }

  @Override
  public void serialize(ParkingSchedule object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    // alwaysOpen is written every time, while each list key is left out when its list is null; an
    // empty list writes [].
    jsonGenerator.writeBooleanField("alwaysOpen", object.isAlwaysOpen());
    ArrayList<ParkingOneTimeSlot> collection1 = object.getOneTimeSlots();
    if (collection1 != null) {
      jsonGenerator.writeFieldName("oneTimeSlots");
      jsonGenerator.writeStartArray();
      Iterator<ParkingOneTimeSlot> typeIt1 = collection1.iterator();
      while (typeIt1.hasNext()) {
        ParkingOneTimeSlot _item1 = typeIt1.next();
        // Null elements are dropped, so a list read from [null, {...}] serializes with one
        // element.
        if (_item1 != null) {
          COM_SELVIVAN_GLIDE_MODELS_BOOKING_PARKINGONETIMESLOT__JSONOBJECTMAPPER.serialize(_item1, jsonGenerator, true);
        }
      }
      jsonGenerator.writeEndArray();
    }
    ArrayList<ParkingRecurringSlot> collection2 = object.getRecurringSlots();
    if (collection2 != null) {
      jsonGenerator.writeFieldName("recurringSlots");
      jsonGenerator.writeStartArray();
      Iterator<ParkingRecurringSlot> typeIt2 = collection2.iterator();
      while (typeIt2.hasNext()) {
        ParkingRecurringSlot _item2 = typeIt2.next();
        if (_item2 != null) {
          COM_SELVIVAN_GLIDE_MODELS_BOOKING_PARKINGRECURRINGSLOT__JSONOBJECTMAPPER.serialize(_item2, jsonGenerator, true);
        }
      }
      jsonGenerator.writeEndArray();
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
