/*
 * Stand-in for moe.banana.jsonapi2 (not served by any registry): one entry of a JSON:API
 * document's "errors" array: the members the app reads (Moshi skips the others, such as status).
 */
package moe.banana.jsonapi2;

public class JsonApiError {
    public String code;
    public String title;
    public String detail;
}
