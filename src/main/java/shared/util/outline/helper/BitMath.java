package shared.util.outline.helper;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/** JSON writing and text building helpers of the booking models. */
public final class BitMath {

    private BitMath() {
    }

    /**
     * Writes the field name and opens its array; the caller writes the items it iterates over and
     * closes the array.
     */
    public static <T> Iterator<T> writeArrayField(JsonGenerator generator, String fieldName, List<T> items) throws IOException {
        return common.util.support.helpers.BitMath.writeArrayFieldAndIterate(generator, fieldName, items);
    }

    public static StringBuilder toBuilder(String start) {
        return compat.strings.concat.outline.StringConcat.builder(start);
    }
}
