/*
 * Stand-in for moe.banana.jsonapi2 (not served by any registry): a JSON:API resource object.
 * Subclass fields are its "attributes"; type and id travel beside them.
 */
package moe.banana.jsonapi2;

public class Resource {
    // transient: Moshi's class adapter writes only the subclass fields as attributes
    private transient String type;
    private transient String id;

    public Resource() {
        JsonApi jsonApi = getClass().getAnnotation(JsonApi.class);
        type = jsonApi != null ? jsonApi.type() : null;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
