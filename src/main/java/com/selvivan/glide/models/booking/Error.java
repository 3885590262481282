/*
 * Error details returned by the server, kept as plain public fields with accessors so that
 * LoganSquare can fill them. equals, hashCode and toString all treat validationErrors by its
 * contents rather than by array identity.
 */
package com.selvivan.glide.models.booking;

import androidx.annotation.NonNull;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.util.Arrays;
import java.util.Objects;

@JsonObject
public class Error {

    @JsonField
    public int status;

    @JsonField
    public String errorCode;

    @JsonField
    public String message;

    @JsonField
    public String[] validationErrors;

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public int getStatus() {
        return status;
    }

    public String[] getValidationErrors() {
        return validationErrors;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setValidationErrors(String[] validationErrors) {
        this.validationErrors = validationErrors;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The exact class check means a subclass instance never equals an Error.
        if (o == null || Error.class != o.getClass()) {
            return false;
        }

        Error error = (Error) o;
        // status is boxed for Objects.equals, which still compares by value. Arrays.equals treats
        // two null arrays as equal and compares non-null arrays element by element.
        return Objects.equals(status, error.status) &&
                Objects.equals(errorCode, error.errorCode) &&
                Objects.equals(message, error.message) &&
                Arrays.equals(validationErrors, error.validationErrors);
    }

    @Override
    public int hashCode() {
        // Array content hash, to match Arrays.equals in equals()
        return 31 * Objects.hash(status, errorCode, message) + Arrays.hashCode(validationErrors);
    }

    @NonNull
    @Override
    public String toString() {
        return "Error{" +
                "status=" + status +
                ", errorCode=" + errorCode +
                ", message=" + message +
                ", validationErrors=" + Arrays.toString(validationErrors) +
                '}';
    }
}
