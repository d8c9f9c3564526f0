package torvito.backend.model;

/**
 * Gson model shared by every reply: success and the server's message.
 */
public class Response {
    public boolean success;
    public String message;

    public boolean isSuccess() {
        return success;
    }
}
