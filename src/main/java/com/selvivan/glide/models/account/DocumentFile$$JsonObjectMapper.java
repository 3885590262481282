package com.selvivan.glide.models.account;

import com.bluelinelabs.logansquare.JsonMapper;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * Reads and writes DocumentFile JSON. Absent keys leave fields at their
 * defaults, unknown keys are skipped, and null strings and objects are left out when writing.
 */
public final class DocumentFile$$JsonObjectMapper extends JsonMapper<DocumentFile> {
    public static final DocumentFileType.EnumConverter COM_SELVIVAN_GLIDE_MODELS_ACCOUNT_DOCUMENTFILETYPE_ENUMCONVERTER = new DocumentFileType.EnumConverter();

    @Override
    public DocumentFile parse(JsonParser jsonParser) throws IOException {
        DocumentFile instance = new DocumentFile();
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
    public void parseField(DocumentFile instance, String fieldName, JsonParser jsonParser) throws IOException {
        if ("fileId".equals(fieldName)) {
            instance.fileId = jsonParser.getValueAsString(null);
        } else if ("type".equals(fieldName)) {
            instance.type = COM_SELVIVAN_GLIDE_MODELS_ACCOUNT_DOCUMENTFILETYPE_ENUMCONVERTER.parse(jsonParser);
        }
    }

    @Override
    public void serialize(DocumentFile object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
        if (writeStartAndEnd) {
            jsonGenerator.writeStartObject();
        }
        if (object.fileId != null) {
            jsonGenerator.writeStringField("fileId", object.fileId);
        }
        if (object.type != null) {
            COM_SELVIVAN_GLIDE_MODELS_ACCOUNT_DOCUMENTFILETYPE_ENUMCONVERTER.serialize(object.type, "type", true, jsonGenerator);
        }
        if (writeStartAndEnd) {
            jsonGenerator.writeEndObject();
        }
    }
}
