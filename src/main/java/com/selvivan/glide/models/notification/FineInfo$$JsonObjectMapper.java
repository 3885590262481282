/*
 * Converts FineInfo to and from JSON. parse walks one object and passes each key to parseField,
 * which sets cost as a double and turns date into a DateTime through the shared
 * StringFromDateTimeConverter; other keys are skipped. serialize always writes cost, since a
 * primitive cannot be null, and hands date to the converter together with its key.
 */
package com.selvivan.glide.models.notification;

import com.bluelinelabs.logansquare.JsonMapper;
import com.selvivan.glide.utils.converter.StringFromDateTimeConverter;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class FineInfo$$JsonObjectMapper extends JsonMapper<FineInfo> {
  /**
   * One converter instance serves both directions and every call.
   */
  public static final StringFromDateTimeConverter COM_SELVIVAN_GLIDE_UTILS_CONVERTER_STRINGFROMDATETIMECONVERTER = new StringFromDateTimeConverter();

  @Override
  public FineInfo parse(JsonParser jsonParser) throws IOException {
    FineInfo instance = new FineInfo();
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      // A null result tells a calling mapper, such as the one for Notification, that the value was
      // not an object.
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
  public void parseField(FineInfo instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("cost".equals(fieldName)) {
      // getValueAsDouble gives 0.0 for JSON null or non-numeric text, while a numeric string such
      // as "12.5" still yields 12.5.
      instance.setCost(jsonParser.getValueAsDouble());
    }
    else if ("date".equals(fieldName)) {
      instance.setDate(COM_SELVIVAN_GLIDE_UTILS_CONVERTER_STRINGFROMDATETIMECONVERTER.parse(jsonParser));
    }
  }


  @Override
  public void serialize(FineInfo object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    jsonGenerator.writeNumberField("cost", object.getCost());
    // The true flag has the converter write the "date" key itself before the value.
    COM_SELVIVAN_GLIDE_UTILS_CONVERTER_STRINGFROMDATETIMECONVERTER.serialize(object.getDate(), "date", true, jsonGenerator);
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
