package torvito.backend.model;

/**
 * A history entry for a cashback, told apart by its id and name.
 */
public class Cashback {
    public String id;
    public String name;
}
