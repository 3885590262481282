/*
 * Reads and writes the JSON form of a server Error for LoganSquare: a numeric status, an error
 * code, a message and a list of validation messages. parse loops over the object's fields and
 * hands each one to parseField. serialize writes them back in the same way, omitting null strings
 * and a null list.
 */
package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;

public final class Error$$JsonObjectMapper extends JsonMapper<Error> {
  @Override
  public Error parse(JsonParser jsonParser) throws IOException {
    Error instance = new Error();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      // Returning null rather than an empty Error lets a JSON null, or any non-object value, come
      // through as null.
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(Error instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("errorCode".equals(fieldName)) {
      instance.setErrorCode(jsonParser.getValueAsString(null));
    } else if ("message".equals(fieldName)) {
      instance.setMessage(jsonParser.getValueAsString(null));
    } else if ("status".equals(fieldName)) {
      // Jackson's getValueAsInt gives 0 when the value cannot be read as a number, so a missing or
      // odd status looks the same as status 0.
      instance.setStatus(jsonParser.getValueAsInt());
    } else if ("validationErrors".equals(fieldName)) {
      // A JSON null or any non-array value sets the array to null; if that value is an object, the
      // skipChildren call in parse then steps over it.
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<String> collection1 = new ArrayList<String>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          String item1;
          // A JSON null element becomes a null entry, because null is the default value passed in.
          item1 = jsonParser.getValueAsString(null);
          collection1.add(item1);
        }
        // The list is copied into an array of exactly its size. For example, ["a", null, "b"]
        // gives a three-element array whose middle entry is null.
        instance.setValidationErrors((String[])collection1.toArray(new String[collection1.size()]));
      } else {
        instance.setValidationErrors(null);
      }
    }
  }

  @Override
  public void serialize(Error object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.getErrorCode() != null) {
      jsonGenerator.writeStringField("errorCode", object.getErrorCode());
    }
    if (object.getMessage() != null) {
      jsonGenerator.writeStringField("message", object.getMessage());
    }
    // Status is always written, even when it is 0.
    jsonGenerator.writeNumberField("status", object.getStatus());
    String[] lvalidationErrors = object.getValidationErrors();
    if (lvalidationErrors != null) {
      jsonGenerator.writeFieldName("validationErrors");
      jsonGenerator.writeStartArray();
      for (String _item : lvalidationErrors) {
        // Null entries are skipped, so ["a", null, "b"] is written back as ["a","b"] and a round
        // trip loses the null.
        if (_item != null) {
          jsonGenerator.writeString(_item);
        }
      }
      jsonGenerator.writeEndArray();
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
