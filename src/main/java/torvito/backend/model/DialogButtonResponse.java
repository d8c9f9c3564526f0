/*
 * Four public strings for one dialog button, which DialogResponse parses from its buttons array.
 */
package torvito.backend.model;

@SuppressWarnings("unused")
public class DialogButtonResponse {
    public String type;
    public String name;
    public String message;
    public String callback;
}
