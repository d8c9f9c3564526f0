package com.fyber.mediation.nativex;

public final class R {
    public static final class drawable {
        public static final int nativex_cm_backward = 2130837838;
        public static final int nativex_cm_backward_disabled = 2130837839;
        public static final int nativex_cm_backward_nor = 2130837840;
        public static final int nativex_cm_backward_selected = 2130837841;
        public static final int nativex_cm_end_animation = 2130837842;
        public static final int nativex_cm_exits = 2130837843;
        public static final int nativex_cm_exits_nor = 2130837844;
        public static final int nativex_cm_exits_selected = 2130837845;
        public static final int nativex_cm_forward = 2130837846;
        public static final int nativex_cm_forward_disabled = 2130837847;
        public static final int nativex_cm_forward_nor = 2130837848;
        public static final int nativex_cm_forward_selected = 2130837849;
        public static final int nativex_cm_head = 2130837850;
        public static final int nativex_cm_highlight = 2130837851;
        public static final int nativex_cm_progress = 2130837852;
        public static final int nativex_cm_refresh = 2130837853;
        public static final int nativex_cm_refresh_nor = 2130837854;
        public static final int nativex_cm_refresh_selected = 2130837855;
        public static final int nativex_cm_tail = 2130837856;
        public static final int nativex_reward_activity_ad_end_land_des_rl_hot = 2130837857;
        public static final int nativex_reward_close = 2130837858;
        public static final int nativex_reward_download = 2130837859;
        public static final int nativex_reward_end_close_shape_oval = 2130837860;
        public static final int nativex_reward_end_land_shape = 2130837861;
        public static final int nativex_reward_end_pager_logo = 2130837862;
        public static final int nativex_reward_end_shape_bg = 2130837863;
        public static final int nativex_reward_end_shape_oval = 2130837864;
        public static final int nativex_reward_shape_btn = 2130837865;
        public static final int nativex_reward_shape_end_pager = 2130837866;
        public static final int nativex_reward_shape_progress = 2130837867;
        public static final int nativex_reward_sound_close = 2130837868;
        public static final int nativex_reward_sound_open = 2130837869;
        public static final int nativex_video_common_full_star = 2130837870;
        public static final int nativex_video_common_full_while_star = 2130837871;
        public static final int nativex_video_common_half_star = 2130837872;
    }

    public static final class id {
        public static final int progressBar = 2131755775;
        public static final int nativex_playercommon_ll_loading = 2131755974;
        public static final int nativex_playercommon_ll_sur_container = 2131755973;
        public static final int nativex_playercommon_rl_root = 2131755972;
        public static final int reward_activity_ad_end_hor_img_rl = 2131755975;
        public static final int reward_activity_ad_end_hor_img_rl_img = 2131755976;
        public static final int reward_activity_ad_end_hor_img_rl_ad = 2131755977;
        public static final int reward_activity_ad_end_hor_des_rl_colse = 2131755978;
        public static final int reward_activity_ad_end_hor_des_rl = 2131755979;
        public static final int reward_activity_ad_end_hor_des_rl_hot = 2131755980;
        public static final int reward_activity_ad_end_hor_des_rl_icon_bg = 2131755981;
        public static final int reward_activity_ad_end_hor_des_rl_icon = 2131755982;
        public static final int reward_activity_ad_end_hor_des_rl_title = 2131755983;
        public static final int reward_activity_ad_end_hor_des_rl_star = 2131755984;
        public static final int reward_activity_ad_end_hor_des_rl_des = 2131755985;
        public static final int reward_activity_ad_end_hor_des_rl_gray_line = 2131755986;
        public static final int reward_activity_ad_end_hor_des_rl_cta = 2131755987;
        public static final int reward_activity_ad_end_land_shape = 2131755988;
        public static final int reward_activity_ad_end_land_img_rl = 2131755989;
        public static final int reward_activity_ad_end_land_img_rl_img = 2131755990;
        public static final int reward_activity_ad_end_land_img_rl_ad = 2131755991;
        public static final int reward_activity_ad_end_land_des_rl = 2131755992;
        public static final int reward_activity_ad_end_land_des_rl_hot = 2131755993;
        public static final int reward_activity_ad_end_land_des_rl_colse = 2131755994;
        public static final int reward_activity_ad_end_land_des_rl_icon_bg = 2131755995;
        public static final int reward_activity_ad_end_land_des_rl_icon = 2131755996;
        public static final int reward_activity_ad_end_land_des_rl_title = 2131755997;
        public static final int reward_activity_ad_end_land_des_rl_star = 2131755998;
        public static final int reward_activity_ad_end_land_des_rl_des = 2131755999;
        public static final int reward_activity_ad_end_land_des_rl_gray_line = 2131756000;
        public static final int reward_activity_ad_end_land_des_rl_cta = 2131756001;
        public static final int nativex_rl_play_page = 2131756002;
        public static final int nativex_reward_vfpv = 2131756003;
        public static final int nativex_reward_tv_sound = 2131756004;
        public static final int nativex_reward_sound_switch = 2131756005;
        public static final int nativex_reward_wv_screen = 2131756006;
        public static final int nativex_reward_rl_finish_close = 2131756007;
        public static final int nativex_reward_end_land = 2131756008;
        public static final int nativex_reward_end_hor = 2131756009;
        public static final int nativex_reward_pb = 2131756010;
    }

    public static final class layout {
        public static final int nativex_playercommon_player_view = 2130968847;
        public static final int nativex_reward_activity_ad_end_hor = 2130968848;
        public static final int nativex_reward_activity_ad_end_land = 2130968849;
        public static final int nativex_reward_activity_mvrewardvideo = 2130968850;
    }

    public static final class string {
        public static final int app_name = 2131362399;
    }

    public static final class color {
        public static final int nativex_reward_end_pager_cta_color = 2131689665;
        public static final int nativex_reward_cta_color = 2131689664;
        public static final int nativex_reward_black = 2131689662;
        public static final int nativex_reward_black_transparent = 2131689663;
        public static final int nativex_reward_white = 2131689671;
        public static final int nativex_reward_line_one_color = 2131689668;
        public static final int nativex_reward_line_two_color = 2131689669;
        public static final int nativex_reward_six_black_transparent = 2131689670;
        public static final int nativex_reward_gray = 2131689666;
        public static final int nativex_reward_green = 2131689667;
    }
}
