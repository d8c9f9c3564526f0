package torvito.backend.model;

/**
 * The member's profile. max_vpn_click and current_vpn_click come MCrypt-encrypted.
 */
public class Profile {
    public int uid;
    public String coin;
    public String gems;
    public String u_mail;
    public String u_name;
    public String u_currency;
    public String invite_code;
    public String invite_url;
    public boolean intercom;
    public boolean is_vip;
    public String last_cashout;
    public String lifetime_earned;
    public int referral_gem;
    public int referral_gem_steps;
    public int gem_reset_duration;
    public String last_free_gem;
    public int videos_watched;
    public int videos_gem;
    public String max_vpn_click;
    public String current_vpn_click;
    public int next_vpn_click_reset;
    public int postback_gem;
    public String claim_gem;
    public String charge_credits;
    public String default_referrer_coin;
    public Integer enable_referral_sdk;
    public String geo;
    public String joined;
    public String sid;
    public Stats stats;
    public Quest quest;
    public DoubleBonusResponse double_bonus_dialog;

    public static class Stats {
        public int installs;
        public int click;
        public int impression;
    }
}
