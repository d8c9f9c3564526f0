/*
 * An availability flag, two int values and a start link string, all public.
 */
package torvito.backend.model;

public class DoubleBonusResponse {
    public boolean available;
    public int max_coin;
    public int countdown;
    public String start_link;
}
