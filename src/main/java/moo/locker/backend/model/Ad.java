package moo.locker.backend.model;

/**
 * Gson fills one instance per element of the "ads" array by field name, so these names must match
 * the JSON keys exactly.
 */
public class Ad {
    public String ad_id;
    public String parent;
    public String os;
    public String gem_url;
    public String category;
    public String coin;
    public String description;
    public String title;
    public String icon;
    public String url;
    public String size;
    public String spin_url;
    public String pid;
    public String campaign_name;
    public String uniqid;
    public String tracking_link;
    public String app_id;
    public String country_name;
    public boolean unqualified;
    public boolean double_bonus;
    public boolean opened;
    public boolean low_performance;
    public int timestamp;
    public int retention_gem;
    /**
     * Boxed, so these stay null when the key is absent, while the int fields default to 0.
     */
    public Integer gems;
    public Integer coins;
    public int bonus_coins;
    public int retention_coin;
    public boolean retention;
    public boolean retention_active;
    public int retention_day_total;
    public int day_total;
    public int day_left;
    public boolean postback;
    public int retention_d7_coin;
}
