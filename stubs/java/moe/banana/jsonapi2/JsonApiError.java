/*
 * Stand-in for moe.banana.jsonapi2 (not served by any registry): one entry of a JSON:API
 * document's "errors" array.
 */
package moe.banana.jsonapi2;

public class JsonApiError {
    public String status;
    public String code;
    public String title;
    public String detail;
}
