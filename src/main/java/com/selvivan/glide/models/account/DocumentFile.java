package com.selvivan.glide.models.account;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * One uploaded page of a document: the id the server gave the file and which side it shows.
 */
@JsonObject
public class DocumentFile {

    @JsonField
    public String fileId;

    @JsonField(typeConverter = DocumentFileType.EnumConverter.class)
    public DocumentFileType type;

    public DocumentFile() {
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public void setType(DocumentFileType type) {
        this.type = type;
    }
}
