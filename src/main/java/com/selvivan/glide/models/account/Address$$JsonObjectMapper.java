/*
 * Converts Address to and from JSON with Jackson's streaming parser under LoganSquare. parse walks
 * one object token by token and hands each field to parseField, which matches the name against the
 * eight keys and sets the value, delegating coordinates to the Coordinates mapper. serialize
 * writes the same keys and skips null values.
 */
package com.selvivan.glide.models.account;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.selvivan.glide.models.booking.Coordinates;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class Address$$JsonObjectMapper extends JsonMapper<Address> {
  /**
   * Mapper for the nested coordinates, looked up once from LoganSquare and reused by both parse
   * and serialize.
   */
  public static final JsonMapper<Coordinates> COM_SELVIVAN_GLIDE_MODELS_BOOKING_COORDINATES__JSONOBJECTMAPPER = LoganSquare.mapperFor(Coordinates.class);

  @Override
  public Address parse(JsonParser jp) throws IOException {
    Address instance = new Address();
    // At the start of a stream the parser has no current token yet, so it is advanced to the first
    // one.
    if (jp.getCurrentToken() == null) {
      jp.nextToken();
    }
    // Anything other than an object, such as a JSON null, is skipped and yields null instead of an
    // Address.
    if (jp.getCurrentToken() != JsonToken.START_OBJECT) {
      jp.skipChildren();
      return null;
    }
    while (jp.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jp.getCurrentName();
      jp.nextToken();
      parseField(instance, fieldName, jp);
      // Skips any nested object or array that parseField left unread, so structured values under
      // unknown keys do not throw the loop off.
      jp.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(Address instance, String fieldName, JsonParser jp) throws IOException {
    // Field names matching none of the keys fall through every branch and are ignored.
    if ("city".equals(fieldName)) {
      // getValueAsString(null) returns null for a JSON null or a non-scalar value.
      instance.setCity(jp.getValueAsString(null));
    } else if ("coordinates".equals(fieldName)) {
      instance.setCoordinates(COM_SELVIVAN_GLIDE_MODELS_BOOKING_COORDINATES__JSONOBJECTMAPPER.parse(jp));
    } else if ("country".equals(fieldName)) {
      instance.setCountry(jp.getValueAsString(null));
    } else if ("countryCode".equals(fieldName)) {
      instance.setCountryCode(jp.getValueAsString(null));
    } else if ("formattedAddress".equals(fieldName)) {
      instance.setFormattedAddress(jp.getValueAsString(null));
    } else if ("postalCode".equals(fieldName)) {
      instance.setPostalCode(jp.getValueAsString(null));
    } else if ("streetName".equals(fieldName)) {
      instance.setStreetName(jp.getValueAsString(null));
    } else if ("streetNumber".equals(fieldName)) {
      instance.setStreetNumber(jp.getValueAsString(null));
    }
  }

  @Override
  public void serialize(Address object, JsonGenerator jgen, boolean writeStartAndEnd) throws IOException {
    // Passing false lets a caller write these fields into an object it opened itself.
    if (writeStartAndEnd) {
      jgen.writeStartObject();
    }
    if (object.getCity() != null) jgen.writeStringField("city", object.getCity());
    if (object.getCoordinates() != null) {
      jgen.writeFieldName("coordinates");
      COM_SELVIVAN_GLIDE_MODELS_BOOKING_COORDINATES__JSONOBJECTMAPPER.serialize(object.getCoordinates(), jgen, true);
    }

    if (object.getCountry() != null) jgen.writeStringField("country", object.getCountry());
    if (object.getCountryCode() != null) jgen.writeStringField("countryCode", object.getCountryCode());
    if (object.getFormattedAddress() != null) jgen.writeStringField("formattedAddress", object.getFormattedAddress());
    if (object.getPostalCode() != null) jgen.writeStringField("postalCode", object.getPostalCode());
    if (object.getStreetName() != null) jgen.writeStringField("streetName", object.getStreetName());
    if (object.getStreetNumber() != null) jgen.writeStringField("streetNumber", object.getStreetNumber());
    if (writeStartAndEnd) {
      jgen.writeEndObject();
    }
  }
}
