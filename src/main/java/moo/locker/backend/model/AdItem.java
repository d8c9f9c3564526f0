package moo.locker.backend.model;

/**
 * Per-source settings; NoticeResponse holds one of these for each offer source key.
 */
public class AdItem {
    public int interval;
    public boolean enable;
    public int coin;
    public int gem;
    public int limit;
    public int receive_coin_interval;
}
