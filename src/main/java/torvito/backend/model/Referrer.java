package torvito.backend.model;

/**
 * A history entry for an invited friend; r_name is the friend's name.
 */
public class Referrer {
    public String r_name;
}
