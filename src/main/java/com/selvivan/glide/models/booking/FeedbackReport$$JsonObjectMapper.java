package com.selvivan.glide.models.booking;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.selvivan.glide.utils.converter.StringFromDateTimeConverter;

import java.io.IOException;

/**
 * Reads and writes FeedbackReport JSON. Absent keys leave fields at their
 * defaults, unknown keys are skipped, and null strings and objects are left out when writing.
 */
public final class FeedbackReport$$JsonObjectMapper extends JsonMapper<FeedbackReport> {
    public static final StringFromDateTimeConverter COM_SELVIVAN_GLIDE_UTILS_CONVERTER_STRINGFROMDATETIMECONVERTER = new StringFromDateTimeConverter();

    @Override
    public FeedbackReport parse(JsonParser jsonParser) throws IOException {
        FeedbackReport instance = new FeedbackReport();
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
    public void parseField(FeedbackReport instance, String fieldName, JsonParser jsonParser) throws IOException {
        if ("id".equals(fieldName)) {
            instance.id = jsonParser.getValueAsString(null);
        } else if ("localId".equals(fieldName)) {
            instance.localId = jsonParser.getValueAsLong();
        } else if ("vehicleId".equals(fieldName)) {
            instance.vehicleId = jsonParser.getValueAsString(null);
        } else if ("area".equals(fieldName)) {
            instance.area = jsonParser.getValueAsString(null);
        } else if ("type".equals(fieldName)) {
            instance.type = jsonParser.getValueAsString(null);
        } else if ("comment".equals(fieldName)) {
            instance.comment = jsonParser.getValueAsString(null);
        } else if ("localFilePath".equals(fieldName)) {
            instance.localFilePath = jsonParser.getValueAsString(null);
        } else if ("fileId".equals(fieldName)) {
            instance.fileId = jsonParser.getValueAsString(null);
        } else if ("fileUrl".equals(fieldName)) {
            instance.fileUrl = jsonParser.getValueAsString(null);
        } else if ("fileThumbnailUrl".equals(fieldName)) {
            instance.fileThumbnailUrl = jsonParser.getValueAsString(null);
        } else if ("createdDate".equals(fieldName)) {
            instance.createdDate = COM_SELVIVAN_GLIDE_UTILS_CONVERTER_STRINGFROMDATETIMECONVERTER.parse(jsonParser);
        }
    }

    @Override
    public void serialize(FeedbackReport object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
        if (writeStartAndEnd) {
            jsonGenerator.writeStartObject();
        }
        if (object.id != null) {
            jsonGenerator.writeStringField("id", object.id);
        }
        jsonGenerator.writeNumberField("localId", object.localId);
        if (object.vehicleId != null) {
            jsonGenerator.writeStringField("vehicleId", object.vehicleId);
        }
        if (object.area != null) {
            jsonGenerator.writeStringField("area", object.area);
        }
        if (object.type != null) {
            jsonGenerator.writeStringField("type", object.type);
        }
        if (object.comment != null) {
            jsonGenerator.writeStringField("comment", object.comment);
        }
        if (object.localFilePath != null) {
            jsonGenerator.writeStringField("localFilePath", object.localFilePath);
        }
        if (object.fileId != null) {
            jsonGenerator.writeStringField("fileId", object.fileId);
        }
        if (object.fileUrl != null) {
            jsonGenerator.writeStringField("fileUrl", object.fileUrl);
        }
        if (object.fileThumbnailUrl != null) {
            jsonGenerator.writeStringField("fileThumbnailUrl", object.fileThumbnailUrl);
        }
        if (object.createdDate != null) {
            COM_SELVIVAN_GLIDE_UTILS_CONVERTER_STRINGFROMDATETIMECONVERTER.serialize(object.createdDate, "createdDate", true, jsonGenerator);
        }
        if (writeStartAndEnd) {
            jsonGenerator.writeEndObject();
        }
    }
}
