package torvito.backend.model;

/**
 * The app's settings from the notice endpoint. An AdItem whose key is absent stays null, except
 * those NoticeBackend fills with defaults.
 */
public class NoticeResponse {
    public boolean shutdown;
    public String version, app, app_key, update, upgrade, migrate;
    /**
     * Boxed so that an absent key can be told apart from false.
     */
    public Boolean force_migrate;
    public boolean force_upgrade;
    public boolean in_store;
    public String[] uninstall;

    public boolean allow_invite;
    public boolean allow_daily_gem;
    public boolean allow_emulator;
    public boolean allow_lockscreen_app_priority;
    public int lockscreen_app_priority;
    public String[] lockscreen_priority;
    public String[] moocash_id;
    public String[] moobucks_id;
    public boolean is_staff;
    public String requested_with;
    public int passive_video_interval;

    public AdItem video;
    public AdItem code;
    public AdItem gig;
    public AdItem trialpay;
    public AdItem peanutlab;
    public AdItem adscendmedia;
    public AdItem torvito;
    public AdItem fyber_video;
    public AdItem mopub_video;
    public AdItem adcolony_video;
    public AdItem fb;

    public FailPostbackGem fail_postback_gem;
    public LuckyDrawBonusGem lucky_draw_bonus_gem;

    public static class LuckyDrawBonusGem {
        public int min;
        public int gem_per_1k_coin;
    }
}
