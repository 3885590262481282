/*
 * Converts SearchBookingFacets objects to and from JSON with Jackson's streaming parser and
 * generator, for use through LoganSquare. parse requires the input to start an object and passes
 * each field's value token to parseField, which reads the six list fields and ignores any other
 * name. Five lists hold strings. startParkings holds Parking objects, read and written one by one
 * through a Parking mapper kept in a static field. serialize writes only the lists that are
 * non-null, so an instance with every list null is written as an empty object.
 */
package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;

public final class SearchBookingFacets$$JsonObjectMapper extends JsonMapper<SearchBookingFacets> {
  /**
   * Fetched once when the class loads and reused for every startParkings element in both
   * directions.
   */
  public static final JsonMapper<Parking> COM_SELVIVAN_GLIDE_MODELS_BOOKING_PARKING__JSONOBJECTMAPPER = LoganSquare.mapperFor(Parking.class);

  @Override
  public SearchBookingFacets parse(JsonParser jsonParser) throws IOException {
    SearchBookingFacets instance = new SearchBookingFacets();
    // Advances a parser that has not read anything yet; a parser already on a token, as when
    // called for a nested value, is used as is.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // A value that is not an object, such as JSON null, is skipped and gives null, not an empty
    // facets object.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      // Steps from the field name onto its value before parseField looks at it.
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Skips any nested value parseField did not consume, such as an object under an unknown
      // name; after a list is read the parser is on END_ARRAY and nothing is skipped.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(SearchBookingFacets instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("accessories".equals(fieldName)) {
      // A value that is not an array, including JSON null, sets the list to null; only [] gives an
      // empty list.
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<String> collection1 = new ArrayList<String>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          String item1;
          // JSON null elements are kept as null entries, so the list length matches the array
          // length.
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
    } else if ("startParkings".equals(fieldName)) {
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<Parking> collection4 = new ArrayList<Parking>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          Parking item4;
          // Each element is parsed by the Parking mapper from its first token, and the result is
          // added unchecked, so if that mapper returns null for an element the list holds a null
          // entry.
          item4 = COM_SELVIVAN_GLIDE_MODELS_BOOKING_PARKING__JSONOBJECTMAPPER.parse(jsonParser);
          collection4.add(item4);
        }
        instance.setStartParkings(collection4);
      } else {
        instance.setStartParkings(null);
      }
    } else if ("transmissionTypes".equals(fieldName)) {
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<String> collection5 = new ArrayList<String>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          String item5;
          item5 = jsonParser.getValueAsString(null);
          collection5.add(item5);
        }
        instance.setTransmissionTypes(collection5);
      } else {
        instance.setTransmissionTypes(null);
      }
    } else if ("usageTypes".equals(fieldName)) {
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<String> collection6 = new ArrayList<String>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          String item6;
          item6 = jsonParser.getValueAsString(null);
          collection6.add(item6);
        }
        instance.setUsageTypes(collection6);
      } else {
        instance.setUsageTypes(null);
      }
    }
  }

  @Override
  public void serialize(SearchBookingFacets object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    // False lets a caller that already opened an object write these fields into it.
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    ArrayList<String> lists1 = object.getAccessories();
    if (lists1 != null) {
      jsonGenerator.writeFieldName("accessories");
      jsonGenerator.writeStartArray();
      for (String element : lists1) {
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
    ArrayList<Parking> listStartParkings4 = object.getStartParkings();
    if (listStartParkings4 != null) {
      jsonGenerator.writeFieldName("startParkings");
      jsonGenerator.writeStartArray();
      for (Parking element : listStartParkings4) {
        // Null Parking entries are skipped, so a list that holds a null entry is written shorter
        // than it was read.
        if (element != null) {
          // True makes the Parking mapper wrap each element in its own braces.
          COM_SELVIVAN_GLIDE_MODELS_BOOKING_PARKING__JSONOBJECTMAPPER.serialize(element, jsonGenerator, true);
        }
      }
      jsonGenerator.writeEndArray();
    }
    ArrayList<String> lists5 = object.getTransmissionTypes();
    if (lists5 != null) {
      jsonGenerator.writeFieldName("transmissionTypes");
      jsonGenerator.writeStartArray();
      for (String element : lists5) {
        if (element != null) {
          jsonGenerator.writeString(element);
        }
      }
      jsonGenerator.writeEndArray();
    }
    ArrayList<String> lists6 = object.getUsageTypes();
    if (lists6 != null) {
      jsonGenerator.writeFieldName("usageTypes");
      jsonGenerator.writeStartArray();
      for (String element : lists6) {
        if (element != null) {
          jsonGenerator.writeString(element);
        }
      }
      jsonGenerator.writeEndArray();
    }
    // Closes the object only when this call opened it.
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
