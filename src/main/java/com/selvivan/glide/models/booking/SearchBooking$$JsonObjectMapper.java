/*
 * Converts SearchBooking objects to and from JSON with Jackson's streaming parser and generator,
 * for use through LoganSquare. parse checks that the input starts an object, then walks it field
 * by field. It hands each name and its value token to parseField, which calls the matching setter
 * and ignores names it does not know. The start and end values are read and written through one
 * SearchDateLocation mapper held in a static field. serialize writes each field only when it is
 * non-null, except passengers, which is an int and is always written.
 */
package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;

public final class SearchBooking$$JsonObjectMapper extends JsonMapper<SearchBooking> {
  /**
   * Looked up once when the class loads and reused by parseField and serialize for both the start
   * and the end value.
   */
  public static final JsonMapper<SearchDateLocation> COM_SELVIVAN_GLIDE_MODELS_BOOKING_SEARCHDATELOCATION__JSONOBJECTMAPPER = LoganSquare.mapperFor(SearchDateLocation.class);

  @Override
  public SearchBooking parse(JsonParser jsonParser) throws IOException {
    SearchBooking instance = new SearchBooking();
    // A fresh parser has no current token yet, so it is advanced once; a parser already
    // positioned, such as one handed in by an outer mapper, is left where it is.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // Any value that is not an object, for example JSON null or an array, is skipped as a whole
    // and yields null instead of an empty SearchBooking.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      // Moves from the field name onto its value, so parseField sees the value's first token.
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Steps over a nested object or array that parseField left unread, such as the value of an
      // unknown field; after a list has been read the parser sits on END_ARRAY, so this does
      // nothing.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(SearchBooking instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("accessories".equals(fieldName)) {
      // Any value that is not an array, including JSON null, sets the list to null rather than to
      // an empty list; only [] gives an empty list.
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<String> collection1 = new ArrayList<String>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          String item1;
          // A JSON null element becomes a null entry, so ["a", null] yields a list of size two.
          item1 = jsonParser.getValueAsString(null);
          collection1.add(item1);
        }
        instance.setAccessories(collection1);
      } else {
        instance.setAccessories(null);
      }
    } else if ("categories".equals(fieldName)) {
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<String> collection2 = new ArrayList<String>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          String item2;
          item2 = jsonParser.getValueAsString(null);
          collection2.add(item2);
        }
        instance.setCategories(collection2);
      } else {
        instance.setCategories(null);
      }
    } else if ("companyId".equals(fieldName)) {
      instance.setCompanyId(jsonParser.getValueAsString(null));
    } else if ("end".equals(fieldName)) {
      // The nested mapper returns null when the value is not an object, so "end": null clears end.
      instance.setEnd(COM_SELVIVAN_GLIDE_MODELS_BOOKING_SEARCHDATELOCATION__JSONOBJECTMAPPER.parse(jsonParser));
    } else if ("fuelTypes".equals(fieldName)) {
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<String> collection3 = new ArrayList<String>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          String item3;
          item3 = jsonParser.getValueAsString(null);
          collection3.add(item3);
        }
        instance.setFuelTypes(collection3);
      } else {
        instance.setFuelTypes(null);
      }
    } else if ("originalBookingId".equals(fieldName)) {
      instance.setOriginalBookingId(jsonParser.getValueAsString(null));
    } else if ("passengers".equals(fieldName)) {
      // getValueAsInt gives 0 for a value it cannot turn into a number, such as null or a
      // non-numeric string.
      instance.setPassengers(jsonParser.getValueAsInt());
    } else if ("start".equals(fieldName)) {
      instance.setStart(COM_SELVIVAN_GLIDE_MODELS_BOOKING_SEARCHDATELOCATION__JSONOBJECTMAPPER.parse(jsonParser));
    } else if ("startParkingId".equals(fieldName)) {
      instance.setStartParkingId(jsonParser.getValueAsString(null));
    } else if ("transmissionTypes".equals(fieldName)) {
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<String> collection4 = new ArrayList<String>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          String item4;
          item4 = jsonParser.getValueAsString(null);
          collection4.add(item4);
        }
        instance.setTransmissionTypes(collection4);
      } else {
        instance.setTransmissionTypes(null);
      }
    } else if ("usageTypes".equals(fieldName)) {
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<String> collection5 = new ArrayList<String>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          String item5;
          item5 = jsonParser.getValueAsString(null);
          collection5.add(item5);
        }
        instance.setUsageTypes(collection5);
      } else {
        instance.setUsageTypes(null);
      }
    } else if ("voucherCode".equals(fieldName)) {
      instance.setVoucherCode(jsonParser.getValueAsString(null));
    }
  }

  @Override
  public void serialize(SearchBooking object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    // With false the caller has already opened the enclosing object, and only the fields are
    // written into it.
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    ArrayList<String> lists1 = object.getAccessories();
    if (lists1 != null) {
      jsonGenerator.writeFieldName("accessories");
      jsonGenerator.writeStartArray();
      for (String element : lists1) {
        // Null entries are dropped, so a list read as ["a", null] is written back as ["a"] and
        // does not round-trip unchanged.
        if (element != null) {
          jsonGenerator.writeString(element);
        }
      }
      jsonGenerator.writeEndArray();
    }
    ArrayList<String> lists2 = object.getCategories();
    if (lists2 != null) {
      jsonGenerator.writeFieldName("categories");
      jsonGenerator.writeStartArray();
      for (String element : lists2) {
        if (element != null) {
          jsonGenerator.writeString(element);
        }
      }
      jsonGenerator.writeEndArray();
    }
    if (object.getCompanyId() != null) {
      jsonGenerator.writeStringField("companyId", object.getCompanyId());
    }
    if (object.getEnd() != null) {
      jsonGenerator.writeFieldName("end");
      // Passing true makes the nested mapper write its own braces around the end value.
      COM_SELVIVAN_GLIDE_MODELS_BOOKING_SEARCHDATELOCATION__JSONOBJECTMAPPER.serialize(object.getEnd(), jsonGenerator, true);
    }
    ArrayList<String> lists3 = object.getFuelTypes();
    if (lists3 != null) {
      jsonGenerator.writeFieldName("fuelTypes");
      jsonGenerator.writeStartArray();
      for (String element : lists3) {
        if (element != null) {
          jsonGenerator.writeString(element);
        }
      }
      jsonGenerator.writeEndArray();
    }
    if (object.getOriginalBookingId() != null) {
      jsonGenerator.writeStringField("originalBookingId", object.getOriginalBookingId());
    }
    // There is no null check here, so a booking with no passengers still writes "passengers":0.
    jsonGenerator.writeNumberField("passengers", object.getPassengers());
    if (object.getStart() != null) {
      jsonGenerator.writeFieldName("start");
      COM_SELVIVAN_GLIDE_MODELS_BOOKING_SEARCHDATELOCATION__JSONOBJECTMAPPER.serialize(object.getStart(), jsonGenerator, true);
    }
    if (object.getStartParkingId() != null) {
      jsonGenerator.writeStringField("startParkingId", object.getStartParkingId());
    }
    ArrayList<String> lists4 = object.getTransmissionTypes();
    if (lists4 != null) {
      jsonGenerator.writeFieldName("transmissionTypes");
      jsonGenerator.writeStartArray();
      for (String element : lists4) {
        if (element != null) {
          jsonGenerator.writeString(element);
        }
      }
      jsonGenerator.writeEndArray();
    }
    ArrayList<String> lists5 = object.getUsageTypes();
    if (lists5 != null) {
      jsonGenerator.writeFieldName("usageTypes");
      jsonGenerator.writeStartArray();
      for (String element : lists5) {
        if (element != null) {
          jsonGenerator.writeString(element);
        }
      }
      jsonGenerator.writeEndArray();
    }
    if (object.getVoucherCode() != null) {
      jsonGenerator.writeStringField("voucherCode", object.getVoucherCode());
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
