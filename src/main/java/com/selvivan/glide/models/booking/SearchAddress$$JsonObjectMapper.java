/*
 * Converts SearchAddress objects to and from JSON: a formatted address string and a coordinates
 * object, which the shared Coordinates mapper parses and writes. parse loops over one object's
 * fields and parseField fills the known keys, while anything else is skipped.
 */
package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class SearchAddress$$JsonObjectMapper extends JsonMapper<SearchAddress> {
  public static final JsonMapper<Coordinates> COM_SELVIVAN_GLIDE_MODELS_BOOKING_COORDINATES__JSONOBJECTMAPPER = LoganSquare.mapperFor(Coordinates.class);

  @Override
  public SearchAddress parse(JsonParser jsonParser) throws IOException {
    SearchAddress instance = new SearchAddress();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // A non-object value, including JSON null, yields null.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Consumes any unread value so an unknown nested object or array cannot leave the loop
      // partway through a structure.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(SearchAddress instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("coordinates".equals(fieldName)) {
      instance.setCoordinates(COM_SELVIVAN_GLIDE_MODELS_BOOKING_COORDINATES__JSONOBJECTMAPPER.parse(jsonParser));
    }
    else if ("formattedAddress".equals(fieldName)) {
      // Scalars are read as text, so a numeric value becomes its string form, while null, objects
      // and arrays give null.
      instance.setFormattedAddress(jsonParser.getValueAsString(null));
    }
  }

  @Override
  public void serialize(SearchAddress object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    // Each key is written only when its value is non-null; an empty formatted address is still
    // written.
    if (object.getCoordinates() != null) {
      jsonGenerator.writeFieldName("coordinates");
      COM_SELVIVAN_GLIDE_MODELS_BOOKING_COORDINATES__JSONOBJECTMAPPER.serialize(object.getCoordinates(), jsonGenerator, true);
    }
    if (object.getFormattedAddress() != null) {
      jsonGenerator.writeStringField("formattedAddress", object.getFormattedAddress());
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
