/*
 * Stand-in for moe.banana.jsonapi2 (not served by any registry): a JSON:API document whose
 * primary data is one resource, or that carries errors instead.
 */
package moe.banana.jsonapi2;

import java.util.ArrayList;
import java.util.List;

public class ObjectDocument<T extends Resource> {
    private T data;
    private final List<JsonApiError> errors = new ArrayList<>();

    public ObjectDocument() {
    }

    public ObjectDocument(T data) {
        this.data = data;
    }

    public T get() {
        return data;
    }

    public void set(T data) {
        this.data = data;
    }

    public List<JsonApiError> getErrors() {
        return errors;
    }

    public boolean hasError() {
        return !errors.isEmpty();
    }
}
