package moo.locker.backend.model;

/**
 * Filled by Gson. Any AdItem whose key is absent stays null, so callers must check before reading
 * it.
 */
public class NoticeResponse {
  public boolean shutdown;
  public String update;
  public boolean force_upgrade;
  public AdItem gig;
  public AdItem code;
  public AdItem video;
  public AdItem trialpay;
  public AdItem cashback;
  public AdItem fb;

  public AdItem peanutlab;
  public AdItem fyber_video;
  public AdItem supersonic_video;
  public AdItem mopub_video;
  public AdItem adscendmedia;
  public AdItem torvito;
  public AdItem leadbolt_video;
  public AdItem adcolony_video;
  public AdItem aerserv_video;
  public String version, app, app_key, upgrade, migrate;
  /**
   * Boxed so that an absent key can be told apart from false.
   */
  public Boolean force_migrate;
  public int coin_delay;

  public String[] lockscreen_priority;
  public boolean allow_lockscreen_app_priority;
  public boolean in_store;
  public boolean allow_invite;
  public int lockscreen_app_priority;

  public int bg_click_duration;
  public int bg_click_max;
  public int bg_click_min;
  public String[] uninstall;
  public String[] moobucks_id;
  public String[] moocash_id;

  public boolean is_staff;
  public boolean webview_app_click;
}
