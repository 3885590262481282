/*
 * Converts MemberCustomFieldValue objects to and from JSON through the LoganSquare mapper contract
 * over a Jackson streaming parser and generator. parse walks one JSON object key by key and hands
 * each value to parseField, which calls the matching setter and ignores unknown keys. The nested
 * companyCustomField goes through the shared CompanyCustomField mapper in both directions.
 * serialize writes only non-null fields, and localFilePath is neither read nor written.
 */
package com.selvivan.glide.models.custom_fields;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class MemberCustomFieldValue$$JsonObjectMapper extends JsonMapper<MemberCustomFieldValue> {
  /**
   * Looked up once when the class loads and shared by parse and serialize for the
   * companyCustomField key.
   */
  public static final JsonMapper<CompanyCustomField> COM_SELVIVAN_GLIDE_MODELS_CUSTOM_FIELDS_COMPANYCUSTOMFIELD__JSONOBJECTMAPPER = LoganSquare.mapperFor(CompanyCustomField.class);

  @Override
  public MemberCustomFieldValue parse(JsonParser jsonParser) throws IOException {
    MemberCustomFieldValue instance = new MemberCustomFieldValue();
    // A fresh parser has no current token yet, so one step moves it onto the opening token. A
    // parser already positioned by an outer mapper is left where it is.
    if (jsonParser.getCurrentToken() == null) {
      jsonParser.nextToken();
    }
    // Any value other than an object, such as JSON null or an array, is skipped whole and yields
    // null rather than an empty instance.
    if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
      jsonParser.skipChildren();
      return null;
    }
    while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
      String fieldName = jsonParser.getCurrentName();
      jsonParser.nextToken();
      parseField(instance, fieldName, jsonParser);
      // Skips the rest of any nested object or array that parseField left unread, such as an
      // unknown key with an object value, so the next loop step reads a field name.
      jsonParser.skipChildren();
    }
    return instance;
  }

  @Override
  public void parseField(MemberCustomFieldValue instance, String fieldName, JsonParser jsonParser) throws IOException {
    if ("companyCustomField".equals(fieldName)) {
      instance.setCompanyCustomField(COM_SELVIVAN_GLIDE_MODELS_CUSTOM_FIELDS_COMPANYCUSTOMFIELD__JSONOBJECTMAPPER.parse(jsonParser));
    }
    else if ("companyCustomFieldId".equals(fieldName)) {
      // getValueAsString(null) gives null for JSON null or a non-scalar value, and the text form
      // of a number or boolean.
      instance.setCompanyCustomFieldId(jsonParser.getValueAsString(null));
    }
    else if ("value".equals(fieldName)) {
      instance.setValue(jsonParser.getValueAsString(null));
    }
  }


  @Override
  public void serialize(MemberCustomFieldValue object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
    if (writeStartAndEnd) {
      jsonGenerator.writeStartObject();
    }
    if (object.getCompanyCustomField() != null) {
      jsonGenerator.writeFieldName("companyCustomField");
      COM_SELVIVAN_GLIDE_MODELS_CUSTOM_FIELDS_COMPANYCUSTOMFIELD__JSONOBJECTMAPPER.serialize(object.getCompanyCustomField(), jsonGenerator, true);
    }
    if (object.getCompanyCustomFieldId() != null) {
      jsonGenerator.writeStringField("companyCustomFieldId", object.getCompanyCustomFieldId());
    }
    if (object.getValue() != null) {
      jsonGenerator.writeStringField("value", object.getValue());
    }
    if (writeStartAndEnd) {
      jsonGenerator.writeEndObject();
    }
  }
}
