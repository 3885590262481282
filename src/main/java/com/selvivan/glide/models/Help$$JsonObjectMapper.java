/*
 * Reads and writes Help objects as JSON using LoganSquare over Jackson's streaming API. parse
 * walks the fields of one object and passes each value to parseField, which fills section and
 * sectionContents and hands each list element to the SectionContents mapper. serialize writes the
 * same two fields back and leaves out nulls.
 */
package com.selvivan.glide.models;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;

public final class Help$$JsonObjectMapper extends JsonMapper<Help> {
  /**
   * The element mapper is looked up once and reused for both parsing and serializing lists.
   */
  public static final JsonMapper<SectionContents> COM_SELVIVAN_GLIDE_MODELS_SECTIONCONTENTS__JSONOBJECTMAPPER = LoganSquare.mapperFor(SectionContents.class);

  @Override
  public Help parse(JsonParser jsonParser) throws IOException {
    Help instance = new Help();
    // A fresh parser has no current token, so it is advanced once; when called mid-stream it
    // already sits on the object's start.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // Any value that is not an object, such as null or an array, is skipped and yields null rather
    // than a Help.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      // nextToken moves from the field name to its value, and skipChildren afterwards passes over
      // any object or array that parseField ignored.
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(Help instance, String fieldName, JsonParser jsonParser) throws IOException {
    // Field names other than these two fall through with no effect.
    if ("section".equals(fieldName)) {
      instance.setSection(jsonParser.getValueAsString(null));
    }
    else if ("sectionContents".equals(fieldName)) {
      // A JSON null or any value that is not an array sets the list to null.
      if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
        ArrayList<SectionContents> collection = new ArrayList<SectionContents>();
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          SectionContents element = COM_SELVIVAN_GLIDE_MODELS_SECTIONCONTENTS__JSONOBJECTMAPPER.parse(jsonParser);
          collection.add(element);
        }
        instance.setSectionContents(collection);
      }
      else  {
        instance.setSectionContents(null);
      }
    }
  }

  @Override
  public void serialize(Help object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    // Passing false lets a caller write these fields inside an object it opened itself.
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.getSection() != null) {
      jsonGenerator.writeStringField("section", object.getSection());
    }
    ArrayList<SectionContents> lst = object.getSectionContents();
    if (lst != null) {
      jsonGenerator.writeFieldName("sectionContents");
      jsonGenerator.writeStartArray();
      for (SectionContents element : lst) {
        // Null elements are dropped, so a list of a, null, b is written as a two-element array.
        if (element != null) {
          COM_SELVIVAN_GLIDE_MODELS_SECTIONCONTENTS__JSONOBJECTMAPPER.serialize(element, jsonGenerator, true);
        }
      }
      jsonGenerator.writeEndArray();
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
