package torvito.backend.model;

/**
 * Invite code check: the inviting member's avatar, name and the coins the code gives.
 */
public class InviteResponse extends Response {
    public String avatar;
    public String fullname;
    public String coin;
}
