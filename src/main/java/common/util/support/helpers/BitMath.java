package common.util.support.helpers;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/** JSON writing helper of the LoganSquare mappers. */
public final class BitMath {

    private BitMath() {
    }

    /**
     * Writes the field name and opens its array; the caller writes the items it iterates over and
     * closes the array.
     */
    public static <T> Iterator<T> writeArrayFieldAndIterate(JsonGenerator generator, String fieldName, List<T> items) throws IOException {
        generator.writeFieldName(fieldName);
        generator.writeStartArray();
        return items.iterator();
    }
}
