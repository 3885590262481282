/*
 * Converts RideSharingInfo objects to and from JSON: a booking id string and a nested owner
 * object, which the shared Owner mapper handles. Keys whose value is null are left out when
 * writing.
 */
package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class RideSharingInfo$$JsonObjectMapper extends JsonMapper<RideSharingInfo> {
  public static final JsonMapper<Owner> COM_SELVIVAN_GLIDE_MODELS_BOOKING_OWNER__JSONOBJECTMAPPER = LoganSquare.mapperFor(Owner.class);

  @Override
  public RideSharingInfo parse(JsonParser jsonParser) throws IOException {
    RideSharingInfo instance = new RideSharingInfo();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // A non-object value yields null instead of an empty instance.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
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
  public void parseField(RideSharingInfo instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("bookingId".equals(fieldName)) {
      // getValueAsString(null) turns a scalar such as 42 into "42" and returns null for JSON null,
      // an object or an array.
      instance.setBookingId(jsonParser.getValueAsString(null));
    }
    else if ("owner".equals(fieldName)) {
      // The Owner mapper returns null for a non-object value, so "owner": null sets the field to
      // null.
      instance.setOwner(COM_SELVIVAN_GLIDE_MODELS_BOOKING_OWNER__JSONOBJECTMAPPER.parse(jsonParser));
    }
  }

  @Override
  public void serialize(RideSharingInfo object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    // Null fields are omitted rather than written as JSON null, so parsing the output leaves them
    // null either way.
    if (object.getBookingId() != null) {
      jsonGenerator.writeStringField("bookingId", object.getBookingId());
    }
    if (object.getOwner() != null) {
      jsonGenerator.writeFieldName("owner");
      COM_SELVIVAN_GLIDE_MODELS_BOOKING_OWNER__JSONOBJECTMAPPER.serialize(object.getOwner(), jsonGenerator, true);
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
