package com.selvivan.glide.models.account;

import com.bluelinelabs.logansquare.JsonMapper;
import com.bluelinelabs.logansquare.LoganSquare;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * Reads and writes Document JSON. Absent keys leave fields at their
 * defaults, unknown keys are skipped, and null strings and objects are left out when writing.
 */
public final class Document$$JsonObjectMapper extends JsonMapper<Document> {
    public static final JsonMapper<DocumentFile> COM_SELVIVAN_GLIDE_MODELS_ACCOUNT_DOCUMENTFILE__JSONOBJECTMAPPER = LoganSquare.mapperFor(DocumentFile.class);

    @Override
    public Document parse(JsonParser jsonParser) throws IOException {
        Document instance = new Document();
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
    public void parseField(Document instance, String fieldName, JsonParser jsonParser) throws IOException {
        if ("frontFile".equals(fieldName)) {
            instance.frontFile = COM_SELVIVAN_GLIDE_MODELS_ACCOUNT_DOCUMENTFILE__JSONOBJECTMAPPER.parse(jsonParser);
        } else if ("status".equals(fieldName)) {
            instance.status = jsonParser.getValueAsString(null);
        }
    }

    @Override
    public void serialize(Document object, JsonGenerator jsonGenerator, boolean writeStartAndEnd) throws IOException {
        if (writeStartAndEnd) {
            jsonGenerator.writeStartObject();
        }
        if (object.frontFile != null) {
            jsonGenerator.writeFieldName("frontFile");
            COM_SELVIVAN_GLIDE_MODELS_ACCOUNT_DOCUMENTFILE__JSONOBJECTMAPPER.serialize(object.frontFile, jsonGenerator, true);
        }
        if (object.status != null) {
            jsonGenerator.writeStringField("status", object.status);
        }
        if (writeStartAndEnd) {
            jsonGenerator.writeEndObject();
        }
    }
}
