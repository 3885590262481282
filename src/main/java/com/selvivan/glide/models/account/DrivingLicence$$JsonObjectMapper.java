package com.selvivan.glide.models.account;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.selvivan.glide.utils.converter.StringFromDateConverter;

import java.io.IOException;

/**
 * Reads and writes DrivingLicence JSON. Absent keys leave fields at their
 * defaults, unknown keys are skipped, and null strings and objects are left out when writing.
 */
public final class DrivingLicence$$JsonObjectMapper extends JsonMapper<DrivingLicence> {
    public static final StringFromDateConverter COM_SELVIVAN_GLIDE_UTILS_CONVERTER_STRINGFROMDATECONVERTER = new StringFromDateConverter();
    public static final JsonMapper<DocumentFile> COM_SELVIVAN_GLIDE_MODELS_ACCOUNT_DOCUMENTFILE__JSONOBJECTMAPPER = LoganSquare.mapperFor(DocumentFile.class);

    @Override
    public DrivingLicence parse(JsonParser jsonParser) throws IOException {
        DrivingLicence instance = new DrivingLicence();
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
    public void parseField(DrivingLicence instance, String fieldName, JsonParser jsonParser) throws IOException {
        if ("licenceNumber".equals(fieldName)) {
            instance.licenceNumber = jsonParser.getValueAsString(null);
        } else if ("cityDeliverance".equals(fieldName)) {
            instance.cityDeliverance = jsonParser.getValueAsString(null);
        } else if ("deliveranceDate".equals(fieldName)) {
            instance.deliveranceDate = COM_SELVIVAN_GLIDE_UTILS_CONVERTER_STRINGFROMDATECONVERTER.parse(jsonParser);
        } else if ("expirationDate".equals(fieldName)) {
            instance.expirationDate = COM_SELVIVAN_GLIDE_UTILS_CONVERTER_STRINGFROMDATECONVERTER.parse(jsonParser);
        } else if ("frontFile".equals(fieldName)) {
            instance.frontFile = COM_SELVIVAN_GLIDE_MODELS_ACCOUNT_DOCUMENTFILE__JSONOBJECTMAPPER.parse(jsonParser);
        } else if ("backFile".equals(fieldName)) {
            instance.backFile = COM_SELVIVAN_GLIDE_MODELS_ACCOUNT_DOCUMENTFILE__JSONOBJECTMAPPER.parse(jsonParser);
        } else if ("status".equals(fieldName)) {
            instance.status = jsonParser.getValueAsString(null);
        }
    }

    @Override
    public void serialize(DrivingLicence object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
        if (writeStartAndEnd) {
            jsonGenerator.writeStartObject();
        }
        if (object.licenceNumber != null) {
            jsonGenerator.writeStringField("licenceNumber", object.licenceNumber);
        }
        if (object.cityDeliverance != null) {
            jsonGenerator.writeStringField("cityDeliverance", object.cityDeliverance);
        }
        if (object.deliveranceDate != null) {
            COM_SELVIVAN_GLIDE_UTILS_CONVERTER_STRINGFROMDATECONVERTER.serialize(object.deliveranceDate, "deliveranceDate", true, jsonGenerator);
        }
        if (object.expirationDate != null) {
            COM_SELVIVAN_GLIDE_UTILS_CONVERTER_STRINGFROMDATECONVERTER.serialize(object.expirationDate, "expirationDate", true, jsonGenerator);
        }
        if (object.frontFile != null) {
            jsonGenerator.writeFieldName("frontFile");
            COM_SELVIVAN_GLIDE_MODELS_ACCOUNT_DOCUMENTFILE__JSONOBJECTMAPPER.serialize(object.frontFile, jsonGenerator, true);
        }
        if (object.backFile != null) {
            jsonGenerator.writeFieldName("backFile");
            COM_SELVIVAN_GLIDE_MODELS_ACCOUNT_DOCUMENTFILE__JSONOBJECTMAPPER.serialize(object.backFile, jsonGenerator, true);
        }
        if (object.status != null) {
            jsonGenerator.writeStringField("status", object.status);
        }
        if (writeStartAndEnd) {
            jsonGenerator.writeEndObject();
        }
    }
}
