/*
 * Turns JSON into model objects, and models back into JSON strings, with LoganSquare. The JSON can
 * come from a named classpath resource, a stream supplied by the caller, or a string. Every method
 * here returns null instead of throwing when a lookup, parse or serialization fails.
 */
package com.selvivan.glide.utils;

import com.bluelinelabs.logansquare.LoganSquare;

import java.io.InputStream;
import java.util.List;

final public class ModelsHelper {

    /**
     * The resource is found through the class loader of classe, so filename is a classpath
     * resource name, not a file system path.
     */
    public static <T> InputStream getResource(final Class<T> classe, final String filename) {
        ClassLoader loader = classe.getClassLoader();
        final InputStream res = loader.getResourceAsStream(filename);
        if (res == null) {
            return null;
        }
        return res;
    }

    public static <T> T loadFromJson(final Class<T> CLASSE, final String FILENAME) {
        if (CLASSE == null || FILENAME == null) {
            return null;
        }
        // The stream opened here is closed by try-with-resources, even when it is null. Any
        // failure becomes null, so callers cannot tell a missing resource from malformed JSON.
        try (InputStream is = getResource(CLASSE, FILENAME)) {
            return LoganSquare.parse(is, CLASSE);
        } catch (Exception e) {
            return null;
        }
    }

    public static <T> T loadFromJsonWithInputStream(final Class<T> CLASSE, final InputStream INPUTSTREAM) {
        try {
            // The caller owns this stream and must close it, since it is not closed here.
            return LoganSquare.parse(INPUTSTREAM, CLASSE);
        } catch (Exception e) {
            return null;
        }
    }

    public static <T> T loadFromJsonString(final Class<T> CLASS, final String JSONSTRING) {
        if (CLASS == null || JSONSTRING == null) {
            return null;
        }
        try {
            return LoganSquare.parse(JSONSTRING, CLASS);
        } catch (Exception e) {
            return null;
        }
    }

    public static <T> List<T> loadJsonFromRaw(final Class<T> CLASS, final InputStream INPUTSTREAM) {
        if (CLASS == null || INPUTSTREAM == null) {
            return null;
        }
        try {
            // Expects a JSON array. As above, the stream is left open for the caller to close.
            return LoganSquare.parseList(INPUTSTREAM, CLASS);
        } catch (Exception e) {
            return null;
        }
    }


    public static <T> List<T> loadListFromJson(final Class<T> CLASSE, final String FILENAME) {
        if (CLASSE == null || FILENAME == null) {
            return null;
        }
        try (InputStream is = getResource(CLASSE, FILENAME)) {
            return LoganSquare.parseList(is, CLASSE);
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Returns null when serialization throws, so callers must check before using the string.
     */
    public static <T> String toJsonString(T model) {
        try {
            return LoganSquare.serialize(model);
        } catch (Exception e) {
            return null;
        }
    }

}
