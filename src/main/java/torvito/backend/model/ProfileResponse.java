package torvito.backend.model;

/**
 * tos is the terms-of-service link, opened outside the app.
 */
public class ProfileResponse extends Response {
    public Profile profile;
    public String tos;
}
