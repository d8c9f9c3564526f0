/*
 * One enable flag and seven int values as public fields, defaulting to false and zero.
 */
package torvito.backend.model;

public class AdItem {
    public boolean enable;
    public int interval;
    public int limit;
    public int coin;
    public int coin_estimate;
    public int gem;
    public int per_gem;
    public int receive_coin_interval;
}
