package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * Reads and writes DamageReportPhotos JSON. Absent keys leave fields at their
 * defaults, unknown keys are skipped, and null strings and objects are left out when writing.
 */
public final class DamageReportPhotos$$JsonObjectMapper extends JsonMapper<DamageReportPhotos> {

    @Override
    public DamageReportPhotos parse(JsonParser jsonParser) throws IOException {
        DamageReportPhotos instance = new DamageReportPhotos();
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
    public void parseField(DamageReportPhotos instance, String fieldName, JsonParser jsonParser) throws IOException {
        if ("frontLeftPhotoLocalFilePath".equals(fieldName)) {
            instance.frontLeftPhotoLocalFilePath = jsonParser.getValueAsString(null);
        } else if ("frontRightPhotoLocalFilePath".equals(fieldName)) {
            instance.frontRightPhotoLocalFilePath = jsonParser.getValueAsString(null);
        } else if ("backRightPhotoLocalFilePath".equals(fieldName)) {
            instance.backRightPhotoLocalFilePath = jsonParser.getValueAsString(null);
        } else if ("backLeftPhotoLocalFilePath".equals(fieldName)) {
            instance.backLeftPhotoLocalFilePath = jsonParser.getValueAsString(null);
        } else if ("trunkPhotoLocalFilePath".equals(fieldName)) {
            instance.trunkPhotoLocalFilePath = jsonParser.getValueAsString(null);
        } else if ("frontLeftPhotoId".equals(fieldName)) {
            instance.frontLeftPhotoId = jsonParser.getValueAsString(null);
        } else if ("frontRightPhotoId".equals(fieldName)) {
            instance.frontRightPhotoId = jsonParser.getValueAsString(null);
        } else if ("backRightPhotoId".equals(fieldName)) {
            instance.backRightPhotoId = jsonParser.getValueAsString(null);
        } else if ("backLeftPhotoId".equals(fieldName)) {
            instance.backLeftPhotoId = jsonParser.getValueAsString(null);
        } else if ("trunkPhotoId".equals(fieldName)) {
            instance.trunkPhotoId = jsonParser.getValueAsString(null);
        }
    }

    @Override
    public void serialize(DamageReportPhotos object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
        if (writeStartAndEnd) {
            jsonGenerator.writeStartObject();
        }
        if (object.frontLeftPhotoLocalFilePath != null) {
            jsonGenerator.writeStringField("frontLeftPhotoLocalFilePath", object.frontLeftPhotoLocalFilePath);
        }
        if (object.frontRightPhotoLocalFilePath != null) {
            jsonGenerator.writeStringField("frontRightPhotoLocalFilePath", object.frontRightPhotoLocalFilePath);
        }
        if (object.backRightPhotoLocalFilePath != null) {
            jsonGenerator.writeStringField("backRightPhotoLocalFilePath", object.backRightPhotoLocalFilePath);
        }
        if (object.backLeftPhotoLocalFilePath != null) {
            jsonGenerator.writeStringField("backLeftPhotoLocalFilePath", object.backLeftPhotoLocalFilePath);
        }
        if (object.trunkPhotoLocalFilePath != null) {
            jsonGenerator.writeStringField("trunkPhotoLocalFilePath", object.trunkPhotoLocalFilePath);
        }
        if (object.frontLeftPhotoId != null) {
            jsonGenerator.writeStringField("frontLeftPhotoId", object.frontLeftPhotoId);
        }
        if (object.frontRightPhotoId != null) {
            jsonGenerator.writeStringField("frontRightPhotoId", object.frontRightPhotoId);
        }
        if (object.backRightPhotoId != null) {
            jsonGenerator.writeStringField("backRightPhotoId", object.backRightPhotoId);
        }
        if (object.backLeftPhotoId != null) {
            jsonGenerator.writeStringField("backLeftPhotoId", object.backLeftPhotoId);
        }
        if (object.trunkPhotoId != null) {
            jsonGenerator.writeStringField("trunkPhotoId", object.trunkPhotoId);
        }
        if (writeStartAndEnd) {
            jsonGenerator.writeEndObject();
        }
    }
}
