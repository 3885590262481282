/*
 * Converts between JSON objects and AppVersion instances with Jackson's streaming parser and
 * generator. parse walks one object token by token and hands each field name and value to
 * parseField, which routes it to a setter. That route uses the shared date converter for
 * releaseDate and the UpdateType converter for updateType. serialize reads the getters back and
 * writes the same six keys.
 */
package com.selvivan.glide.models.application;

import com.bluelinelabs.logansquare.JsonMapper;
import com.selvivan.glide.utils.converter.StringFromDateHourMinuteConverter;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class AppVersion$$JsonObjectMapper extends JsonMapper<AppVersion> {
  /**
   * One converter of each kind is created when the class loads and is reused by every parse and
   * serialize call.
   */
  public static final StringFromDateHourMinuteConverter COM_SELVIVAN_GLIDE_UTILS_CONVERTER_STRINGFROMDATEHOURMINUTECONVERTER = new StringFromDateHourMinuteConverter();
  public static final UpdateType.EnumConverter COM_SELVIVAN_GLIDE_MODELS_APPLICATION_UPDATETYPE_ENUMCONVERTER = new UpdateType.EnumConverter();

  @Override
  public AppVersion parse(JsonParser jsonParser) throws IOException {
    AppVersion instance = new AppVersion();
    // A fresh parser has no current token yet, so one step reaches the opening brace; a parser
    // already on a value, as for a nested field, is left in place.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      // Any non-object value, such as JSON null, yields null; skipChildren consumes an array's
      // contents so the caller's parser stays aligned.
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // When parseField ignored a field whose value is an object or array, this skips to its
      // closing token so the next step lands on a field name; after a scalar it does nothing.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(AppVersion instance, String fieldName, JsonParser jsonParser) throws IOException {
    // Unknown field names match no branch and are ignored; getValueAsString(null) gives null for a
    // JSON null.
    if ("downloadLink".equals(fieldName)) {
      instance.setDownloadLink(jsonParser.getValueAsString(null));
    }
    else if ("locale".equals(fieldName)) {
      instance.setLocale(jsonParser.getValueAsString(null));
    }
    else if ("message".equals(fieldName)) {
      instance.setMessage(jsonParser.getValueAsString(null));
    }
    else if ("releaseDate".equals(fieldName)) {
      instance.setReleaseDate(COM_SELVIVAN_GLIDE_UTILS_CONVERTER_STRINGFROMDATEHOURMINUTECONVERTER.parse(jsonParser));
    }
    else if ("updateType".equals(fieldName)) {
      instance.setUpdateType(COM_SELVIVAN_GLIDE_MODELS_APPLICATION_UPDATETYPE_ENUMCONVERTER.parse(jsonParser));
    }
    else if ("versionNumber".equals(fieldName)) {
      instance.setVersionNumber(jsonParser.getValueAsString(null));
    }
  }

  @Override
  public void serialize(AppVersion object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    // Null strings are left out of the output entirely rather than written as JSON null.
    if (object.getDownloadLink() != null) {
      jsonGenerator.writeStringField("downloadLink", object.getDownloadLink());
    }
    if (object.getLocale() != null) {
      jsonGenerator.writeStringField("locale", object.getLocale());
    }
    if (object.getMessage() != null) {
      jsonGenerator.writeStringField("message", object.getMessage());
    }
    // The date and update type reach their converters without a null check here.
    COM_SELVIVAN_GLIDE_UTILS_CONVERTER_STRINGFROMDATEHOURMINUTECONVERTER.serialize(object.getReleaseDate(), "releaseDate", true, jsonGenerator);
    COM_SELVIVAN_GLIDE_MODELS_APPLICATION_UPDATETYPE_ENUMCONVERTER.serialize(object.getUpdateType(), "updateType", true, jsonGenerator);
    if (object.getVersionNumber() != null) {
      jsonGenerator.writeStringField("versionNumber", object.getVersionNumber());
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
