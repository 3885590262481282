/*
 * Stand-in for moe.banana.jsonapi2 (not served by any registry): Moshi adapters for the
 * registered resource classes and for ObjectDocument. A resource is written as
 * {"type", "id", "attributes"}; when the declared type is Resource itself, the document's "type"
 * picks the registered class.
 */
package moe.banana.jsonapi2;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ResourceAdapterFactory implements JsonAdapter.Factory {

    private final Map<String, Class<? extends Resource>> typeNames;

    private ResourceAdapterFactory(Map<String, Class<? extends Resource>> typeNames) {
        this.typeNames = typeNames;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private final Map<String, Class<? extends Resource>> typeNames = new HashMap<>();

        public Builder add(Class<? extends Resource> type) {
            JsonApi jsonApi = type.getAnnotation(JsonApi.class);
            if (jsonApi == null) {
                throw new IllegalArgumentException(type + " has no @JsonApi");
            }
            typeNames.put(jsonApi.type(), type);
            return this;
        }

        public ResourceAdapterFactory build() {
            return new ResourceAdapterFactory(new HashMap<>(typeNames));
        }
    }

    @Override
    public JsonAdapter<?> create(Type type, Set<? extends Annotation> annotations, Moshi moshi) {
        if (!annotations.isEmpty()) {
            return null;
        }
        Class<?> raw = Types.getRawType(type);
        if (raw == ObjectDocument.class) {
            Type dataType = type instanceof ParameterizedType
                    ? ((ParameterizedType) type).getActualTypeArguments()[0] : Resource.class;
            return new DocumentAdapter(moshi.adapter(dataType),
                    moshi.adapter(Types.newParameterizedType(List.class, JsonApiError.class)));
        }
        if (Resource.class.isAssignableFrom(raw)) {
            return new ResourceAdapter(this, raw, moshi);
        }
        return null;
    }

    private final class ResourceAdapter extends JsonAdapter<Resource> {
        private final JsonAdapter.Factory skipPast;
        private final Class<?> declared;
        private final Moshi moshi;

        ResourceAdapter(JsonAdapter.Factory skipPast, Class<?> declared, Moshi moshi) {
            this.skipPast = skipPast;
            this.declared = declared;
            this.moshi = moshi;
        }

        private JsonAdapter<Object> attributesAdapter(Class<?> type) {
            return moshi.nextAdapter(skipPast, type, java.util.Collections.<Annotation>emptySet());
        }

        @Override
        public Resource fromJson(JsonReader reader) throws IOException {
            if (reader.peek() == JsonReader.Token.NULL) {
                return reader.nextNull();
            }
            String type = null;
            String id = null;
            Object attributes = null;
            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "type":
                        type = reader.nextString();
                        break;
                    case "id":
                        id = reader.nextString();
                        break;
                    case "attributes":
                        attributes = reader.readJsonValue();
                        break;
                    default:
                        reader.skipValue();
                }
            }
            reader.endObject();

            Class<?> target = declared;
            if (declared == Resource.class && type != null && typeNames.containsKey(type)) {
                target = typeNames.get(type);
            }
            Resource resource;
            if (target == Resource.class) {
                resource = new Resource();
            } else {
                Object value = attributes != null ? attributesAdapter(target).fromJsonValue(attributes) : null;
                try {
                    resource = value != null ? (Resource) value
                            : (Resource) target.getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IOException("cannot create " + target, e);
                }
            }
            resource.setType(type);
            resource.setId(id);
            return resource;
        }

        @Override
        public void toJson(JsonWriter writer, Resource value) throws IOException {
            if (value == null) {
                writer.nullValue();
                return;
            }
            writer.beginObject();
            writer.name("type").value(value.getType());
            if (value.getId() != null) {
                writer.name("id").value(value.getId());
            }
            if (value.getClass() != Resource.class) {
                writer.name("attributes");
                attributesAdapter(value.getClass()).toJson(writer, value);
            }
            writer.endObject();
        }
    }

    private static final class DocumentAdapter extends JsonAdapter<ObjectDocument<Resource>> {
        private final JsonAdapter<Resource> dataAdapter;
        private final JsonAdapter<List<JsonApiError>> errorsAdapter;

        @SuppressWarnings("unchecked")
        DocumentAdapter(JsonAdapter<?> dataAdapter, JsonAdapter<List<JsonApiError>> errorsAdapter) {
            this.dataAdapter = (JsonAdapter<Resource>) dataAdapter;
            this.errorsAdapter = errorsAdapter;
        }

        @Override
        public ObjectDocument<Resource> fromJson(JsonReader reader) throws IOException {
            ObjectDocument<Resource> document = new ObjectDocument<>();
            reader.beginObject();
            while (reader.hasNext()) {
                switch (reader.nextName()) {
                    case "data":
                        document.set(dataAdapter.fromJson(reader));
                        break;
                    case "errors":
                        List<JsonApiError> errors = errorsAdapter.fromJson(reader);
                        if (errors != null) {
                            document.getErrors().addAll(errors);
                        }
                        break;
                    default:
                        reader.skipValue();
                }
            }
            reader.endObject();
            return document;
        }

        @Override
        public void toJson(JsonWriter writer, ObjectDocument<Resource> value) throws IOException {
            writer.beginObject();
            if (value.hasError()) {
                writer.name("errors");
                errorsAdapter.toJson(writer, value.getErrors());
            } else {
                writer.name("data");
                dataAdapter.toJson(writer, value.get());
            }
            writer.endObject();
        }
    }
}
