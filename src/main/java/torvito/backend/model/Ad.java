/*
 * Holds one offer as public fields mapped by name from JSON, which default to null, zero or false
 * when a key is absent. HistoryResponse builds one for each entry with a non-empty ad_id, and
 * ProfileBackend.fetchHistory reads app_id and retention from it.
 */
package torvito.backend.model;

@SuppressWarnings("unused")
public class Ad {

    public String app_id;
    public String ad_id;
    public String uniqid;
    public String icon;
    public String url;
    public String tracking_link;
    public int day_total;
    public int retention_coin;
    public int retention_day_total;
    public int retention_gem;
    public int retention_d7_coin;
    public int day_left;
    public String coin;
    public Integer coins;
    public String os;
    public String category;
    public String description;
    public String size;
    public String country_name;
    public String parent;
    public String title;
    public String campaign_name;
    public String pid;
    public boolean postback;
    public int timestamp;
    public Integer gems;
    public boolean retention;
    public boolean opened;
    public boolean retention_active;
    public String gem_url;
    public boolean unqualified;
    public boolean low_performance;
    public String spin_url;
    public boolean double_bonus;
    public int bonus_coins;

}
