package torvito.backend.model;

/**
 * Sign-in or registration reply. id is the member id; reason.em explains a refusal.
 */
public class LoginResponse extends Response {
    public int id;
    public boolean prompt_email;
    public boolean banned;
    public Reason reason;

    public static class Reason {
        public String em;
    }
}
