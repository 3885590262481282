/*
 * Converts PricePreview objects to and from JSON, reading and writing a single number under the
 * key newPrice.
 */
package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class PricePreview$$JsonObjectMapper extends JsonMapper<PricePreview> {

  @Override
  public PricePreview parse(JsonParser jsonParser) throws IOException {
    PricePreview instance = new PricePreview();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      // A non-object value yields null. Inside an object, unknown keys are passed over by the
      // skipChildren call in the loop.
      jsonParser.skipChildren();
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
  public void parseField(PricePreview instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("newPrice".equals(fieldName)) {
      // getValueAsDouble falls back to 0.0 when the value cannot be read as a number, so
      // "newPrice": null gives 0.0, the same value a missing key leaves.
      instance.setNewPrice(jsonParser.getValueAsDouble());
    }
  }

  @Override
  public void serialize(PricePreview object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    // Always written, even when the price is the default 0.0.
    jsonGenerator.writeNumberField("newPrice", object.getNewPrice());
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
