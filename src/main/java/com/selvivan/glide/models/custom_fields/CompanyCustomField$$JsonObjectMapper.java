package com.selvivan.glide.models.custom_fields;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads and writes CompanyCustomField JSON. Absent keys leave fields at their
 * defaults, unknown keys are skipped, and null strings and objects are left out when writing.
 */
public final class CompanyCustomField$$JsonObjectMapper extends JsonMapper<CompanyCustomField> {
    public static final CompanyCustomFieldType.EnumConverter COM_SELVIVAN_GLIDE_MODELS_CUSTOM_FIELDS_COMPANYCUSTOMFIELDTYPE_ENUMCONVERTER = new CompanyCustomFieldType.EnumConverter();
    public static final JsonMapper<CustomFieldCondition> COM_SELVIVAN_GLIDE_MODELS_CUSTOM_FIELDS_CUSTOMFIELDCONDITION__JSONOBJECTMAPPER = LoganSquare.mapperFor(CustomFieldCondition.class);

    @Override
    public CompanyCustomField parse(JsonParser jsonParser) throws IOException {
        CompanyCustomField instance = new CompanyCustomField();
        if (jsonParser.getCurrentToken() == null) {
            jsonParser.nextToken();
        }
        // A JSON null or any non-object value gives null.
        if (jsonParser.getCurrentToken() != JsonToken.START_OBJECT) {
            jsonParser.skipChildren();
            return null;
        }
        while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jsonParser.getCurrentName();
            jsonParser.nextToken();
            parseField(instance, fieldName, jsonParser);
            // Skips what parseField left unread, such as the value of an unknown key.
            jsonParser.skipChildren();
        }
        return instance;
    }

    @Override
    public void parseField(CompanyCustomField instance, String fieldName, JsonParser jsonParser) throws IOException {
        if ("id".equals(fieldName)) {
            instance.id = jsonParser.getValueAsString(null);
        } else if ("localizedLabel".equals(fieldName)) {
            instance.localizedLabel = jsonParser.getValueAsString(null);
        } else if ("fieldType".equals(fieldName)) {
            instance.fieldType = COM_SELVIVAN_GLIDE_MODELS_CUSTOM_FIELDS_COMPANYCUSTOMFIELDTYPE_ENUMCONVERTER.parse(jsonParser);
        } else if ("position".equals(fieldName)) {
            instance.position = jsonParser.getValueAsInt();
        } else if ("min".equals(fieldName)) {
            instance.min = jsonParser.getValueAsInt();
        } else if ("max".equals(fieldName)) {
            instance.max = jsonParser.getValueAsInt();
        } else if ("visible".equals(fieldName)) {
            instance.visible = jsonParser.getValueAsBoolean();
        } else if ("visibleConditioned".equals(fieldName)) {
            instance.visibleConditioned = jsonParser.getValueAsBoolean();
        } else if ("visibleCondition".equals(fieldName)) {
            instance.visibleCondition = COM_SELVIVAN_GLIDE_MODELS_CUSTOM_FIELDS_CUSTOMFIELDCONDITION__JSONOBJECTMAPPER.parse(jsonParser);
        } else if ("mandatory".equals(fieldName)) {
            instance.mandatory = jsonParser.getValueAsBoolean();
        } else if ("mandatoryConditioned".equals(fieldName)) {
            instance.mandatoryConditioned = jsonParser.getValueAsBoolean();
        } else if ("mandatoryCondition".equals(fieldName)) {
            instance.mandatoryCondition = COM_SELVIVAN_GLIDE_MODELS_CUSTOM_FIELDS_CUSTOMFIELDCONDITION__JSONOBJECTMAPPER.parse(jsonParser);
        } else if ("usageTypes".equals(fieldName)) {
            if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
                ArrayList<String> collection = new ArrayList<String>();
                while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                    collection.add(jsonParser.getValueAsString(null));
                }
                instance.usageTypes = collection;
            } else {
                instance.usageTypes = null;
            }
        }
    }

    @Override
    public void serialize(CompanyCustomField object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
        if (writeStartAndEnd) {
            jsonGenerator.writeStartObject();
        }
        if (object.id != null) {
            jsonGenerator.writeStringField("id", object.id);
        }
        if (object.localizedLabel != null) {
            jsonGenerator.writeStringField("localizedLabel", object.localizedLabel);
        }
        if (object.fieldType != null) {
            COM_SELVIVAN_GLIDE_MODELS_CUSTOM_FIELDS_COMPANYCUSTOMFIELDTYPE_ENUMCONVERTER.serialize(object.fieldType, "fieldType", true, jsonGenerator);
        }
        jsonGenerator.writeNumberField("position", object.position);
        jsonGenerator.writeNumberField("min", object.min);
        jsonGenerator.writeNumberField("max", object.max);
        jsonGenerator.writeBooleanField("visible", object.visible);
        jsonGenerator.writeBooleanField("visibleConditioned", object.visibleConditioned);
        if (object.visibleCondition != null) {
            jsonGenerator.writeFieldName("visibleCondition");
            COM_SELVIVAN_GLIDE_MODELS_CUSTOM_FIELDS_CUSTOMFIELDCONDITION__JSONOBJECTMAPPER.serialize(object.visibleCondition, jsonGenerator, true);
        }
        jsonGenerator.writeBooleanField("mandatory", object.mandatory);
        jsonGenerator.writeBooleanField("mandatoryConditioned", object.mandatoryConditioned);
        if (object.mandatoryCondition != null) {
            jsonGenerator.writeFieldName("mandatoryCondition");
            COM_SELVIVAN_GLIDE_MODELS_CUSTOM_FIELDS_CUSTOMFIELDCONDITION__JSONOBJECTMAPPER.serialize(object.mandatoryCondition, jsonGenerator, true);
        }
        if (object.usageTypes != null) {
            jsonGenerator.writeFieldName("usageTypes");
            jsonGenerator.writeStartArray();
            for (String element : object.usageTypes) {
                if (element != null) {
                    jsonGenerator.writeString(element);
                }
            }
            jsonGenerator.writeEndArray();
        }
        if (writeStartAndEnd) {
            jsonGenerator.writeEndObject();
        }
    }
}
