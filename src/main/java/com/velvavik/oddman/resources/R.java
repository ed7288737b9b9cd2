package com.velvavik.oddman.resources;

public final class R {
  private R() {}

  public static final class anim {
    private anim() {}

    public static final int mobvista_reward_activity_open = 0x7f01001d;

    public static final int mobvista_reward_activity_stay = 0x7f01001e;
  }

  public static final class color {
    private color() {}

    public static final int mobvista_bg_main = 0x7f0500f1;

    public static final int mobvista_bg_main_view = 0x7f0500f2;

    public static final int mobvista_black = 0x7f0500f3;

    public static final int mobvista_black_grid = 0x7f0500f4;

    public static final int mobvista_black_light = 0x7f0500f5;

    public static final int mobvista_feeds_blank = 0x7f0500f6;

    public static final int mobvista_feeds_blue_normal = 0x7f0500f7;

    public static final int mobvista_feeds_blue_pressed = 0x7f0500f8;

    public static final int mobvista_feeds_gray = 0x7f0500f9;

    public static final int mobvista_feeds_playerview_bg = 0x7f0500fa;

    public static final int mobvista_feeds_white = 0x7f0500fb;

    public static final int mobvista_gray = 0x7f0500fc;

    public static final int mobvista_green = 0x7f0500fd;

    public static final int mobvista_green_2 = 0x7f0500fe;

    public static final int mobvista_indicator_underline = 0x7f0500ff;

    public static final int mobvista_interstitial_black = 0x7f050100;

    public static final int mobvista_interstitial_white = 0x7f050101;

    public static final int mobvista_layer_text = 0x7f050102;

    public static final int mobvista_layer_text_view = 0x7f050103;

    public static final int mobvista_nativex_cta_txt_nor = 0x7f050104;

    public static final int mobvista_nativex_cta_txt_pre = 0x7f050105;

    public static final int mobvista_nativex_land_cta_bg_nor = 0x7f050106;

    public static final int mobvista_nativex_por_cta_bg_nor = 0x7f050107;

    public static final int mobvista_nativex_por_cta_bg_pre = 0x7f050108;

    public static final int mobvista_nativex_sound_bg = 0x7f050109;

    public static final int mobvista_offerwall_black = 0x7f05010a;

    public static final int mobvista_offerwall_blue = 0x7f05010b;

    public static final int mobvista_offerwall_gray = 0x7f05010c;

    public static final int mobvista_offerwall_trans_black = 0x7f05010d;

    public static final int mobvista_offerwall_white = 0x7f05010e;

    public static final int mobvista_reward_black = 0x7f05010f;

    public static final int mobvista_reward_cta_bg = 0x7f050110;

    public static final int mobvista_reward_desc_textcolor = 0x7f050111;

    public static final int mobvista_reward_endcard_hor_bg = 0x7f050112;

    public static final int mobvista_reward_endcard_land_bg = 0x7f050113;

    public static final int mobvista_reward_endcard_line_bg = 0x7f050114;

    public static final int mobvista_reward_endcard_vast_bg = 0x7f050115;

    public static final int mobvista_reward_minicard_bg = 0x7f050116;

    public static final int mobvista_reward_six_black_transparent = 0x7f050117;

    public static final int mobvista_reward_title_textcolor = 0x7f050118;

    public static final int mobvista_reward_white = 0x7f050119;

    public static final int mobvista_selected = 0x7f05011a;

    public static final int mobvista_tab_text = 0x7f05011b;

    public static final int mobvista_tab_text_normal = 0x7f05011c;

    public static final int mobvista_transparent = 0x7f05011d;

    public static final int mobvista_wall_card_large_text_color = 0x7f05011e;

    public static final int mobvista_wall_card_small_text_color = 0x7f05011f;

    public static final int mobvista_wall_item_background = 0x7f050120;

    public static final int mobvista_wall_layout_name_color = 0x7f050121;

    public static final int mobvista_wall_tab_line = 0x7f050122;

    public static final int mobvista_wall_tab_shape_divider_grey = 0x7f050123;

    public static final int mobvista_white = 0x7f050124;
  }

  public static final class drawable {
    private drawable() {}

    public static final int mobvista_cm_backward = 0x7f07024b;

    public static final int mobvista_cm_backward_disabled = 0x7f07024c;

    public static final int mobvista_cm_backward_nor = 0x7f07024d;

    public static final int mobvista_cm_backward_selected = 0x7f07024e;

    public static final int mobvista_cm_end_animation = 0x7f07024f;

    public static final int mobvista_cm_exits = 0x7f070250;

    public static final int mobvista_cm_exits_nor = 0x7f070251;

    public static final int mobvista_cm_exits_selected = 0x7f070252;

    public static final int mobvista_cm_forward = 0x7f070253;

    public static final int mobvista_cm_forward_disabled = 0x7f070254;

    public static final int mobvista_cm_forward_nor = 0x7f070255;

    public static final int mobvista_cm_forward_selected = 0x7f070256;

    public static final int mobvista_cm_head = 0x7f070257;

    public static final int mobvista_cm_highlight = 0x7f070258;

    public static final int mobvista_cm_progress = 0x7f070259;

    public static final int mobvista_cm_refresh = 0x7f07025a;

    public static final int mobvista_cm_refresh_nor = 0x7f07025b;

    public static final int mobvista_cm_refresh_selected = 0x7f07025c;

    public static final int mobvista_cm_tail = 0x7f07025d;

    public static final int mobvista_demo_star_nor = 0x7f07025e;

    public static final int mobvista_demo_star_sel = 0x7f07025f;

    public static final int mobvista_feeds_btn = 0x7f070260;

    public static final int mobvista_feeds_close = 0x7f070261;

    public static final int mobvista_feeds_cta_atv_btn = 0x7f070262;

    public static final int mobvista_feeds_cta_normal = 0x7f070263;

    public static final int mobvista_feeds_cta_pressed = 0x7f070264;

    public static final int mobvista_feeds_play = 0x7f070265;

    public static final int mobvista_feeds_play_progress = 0x7f070266;

    public static final int mobvista_feeds_sound_close = 0x7f070267;

    public static final int mobvista_feeds_sound_open = 0x7f070268;

    public static final int mobvista_interstitial_close = 0x7f070269;

    public static final int mobvista_interstitial_over = 0x7f07026a;

    public static final int mobvista_native_bg_loading_camera = 0x7f07026b;

    public static final int mobvista_nativex_close = 0x7f07026c;

    public static final int mobvista_nativex_cta_land_nor = 0x7f07026d;

    public static final int mobvista_nativex_cta_land_pre = 0x7f07026e;

    public static final int mobvista_nativex_cta_por_nor = 0x7f07026f;

    public static final int mobvista_nativex_cta_por_pre = 0x7f070270;

    public static final int mobvista_nativex_full_land_close = 0x7f070271;

    public static final int mobvista_nativex_full_protial_close = 0x7f070272;

    public static final int mobvista_nativex_fullview_background = 0x7f070273;

    public static final int mobvista_nativex_pause = 0x7f070274;

    public static final int mobvista_nativex_play = 0x7f070275;

    public static final int mobvista_nativex_play_bg = 0x7f070276;

    public static final int mobvista_nativex_play_progress = 0x7f070277;

    public static final int mobvista_nativex_sound1 = 0x7f070278;

    public static final int mobvista_nativex_sound2 = 0x7f070279;

    public static final int mobvista_nativex_sound3 = 0x7f07027a;

    public static final int mobvista_nativex_sound4 = 0x7f07027b;

    public static final int mobvista_nativex_sound5 = 0x7f07027c;

    public static final int mobvista_nativex_sound6 = 0x7f07027d;

    public static final int mobvista_nativex_sound7 = 0x7f07027e;

    public static final int mobvista_nativex_sound8 = 0x7f07027f;

    public static final int mobvista_nativex_sound_animation = 0x7f070280;

    public static final int mobvista_nativex_sound_bg = 0x7f070281;

    public static final int mobvista_nativex_sound_close = 0x7f070282;

    public static final int mobvista_nativex_sound_open = 0x7f070283;

    public static final int mobvista_offerwall_backward_disabled = 0x7f070284;

    public static final int mobvista_offerwall_close = 0x7f070285;

    public static final int mobvista_offerwall_close_bg = 0x7f070286;

    public static final int mobvista_offerwall_reward_dialog_bg = 0x7f070287;

    public static final int mobvista_offerwall_reward_sound_close = 0x7f070288;

    public static final int mobvista_offerwall_reward_sound_open = 0x7f070289;

    public static final int mobvista_offerwall_shape_left_btn = 0x7f07028a;

    public static final int mobvista_offerwall_shape_progress = 0x7f07028b;

    public static final int mobvista_offerwall_shape_right_btn = 0x7f07028c;

    public static final int mobvista_offerwall_warn = 0x7f07028d;

    public static final int mobvista_reward_activity_ad_end_land_des_rl_hot = 0x7f07028e;

    public static final int mobvista_reward_close = 0x7f07028f;

    public static final int mobvista_reward_end_close_shape_oval = 0x7f070290;

    public static final int mobvista_reward_end_land_shape = 0x7f070291;

    public static final int mobvista_reward_end_pager_logo = 0x7f070292;

    public static final int mobvista_reward_end_shape_oval = 0x7f070293;

    public static final int mobvista_reward_shape_end_pager = 0x7f070294;

    public static final int mobvista_reward_shape_progress = 0x7f070295;

    public static final int mobvista_reward_sound_close = 0x7f070296;

    public static final int mobvista_reward_sound_open = 0x7f070297;

    public static final int mobvista_reward_vast_end_close = 0x7f070298;

    public static final int mobvista_reward_vast_end_ok = 0x7f070299;

    public static final int mobvista_video_common_full_star = 0x7f07029a;

    public static final int mobvista_video_common_full_while_star = 0x7f07029b;

    public static final int mobvista_video_common_half_star = 0x7f07029c;

    public static final int mobvista_wall_back_bg = 0x7f07029d;

    public static final int mobvista_wall_bg_pager_title = 0x7f07029e;

    public static final int mobvista_wall_bg_pager_title_sel = 0x7f07029f;

    public static final int mobvista_wall_bg_ratingbar = 0x7f0702a0;

    public static final int mobvista_wall_feed_bg = 0x7f0702a1;

    public static final int mobvista_wall_img_back = 0x7f0702a2;

    public static final int mobvista_wall_img_download = 0x7f0702a3;

    public static final int mobvista_wall_img_line_title = 0x7f0702a4;

    public static final int mobvista_wall_img_logo = 0x7f0702a5;

    public static final int mobvista_wall_install_download = 0x7f0702a6;

    public static final int mobvista_wall_new_tip = 0x7f0702a7;

    public static final int mobvista_wall_shape_bg = 0x7f0702a8;

    public static final int mobvista_wall_shape_btn = 0x7f0702a9;

    public static final int mobvista_wall_shuffle_center_bg = 0x7f0702aa;

    public static final int mobvista_wall_shuffle_close = 0x7f0702ab;

    public static final int mobvista_wall_shuffle_flush_btn = 0x7f0702ac;

    public static final int mobvista_wall_shuffle_refurbish = 0x7f0702ad;

    public static final int mobvista_wall_shuffle_round_shape = 0x7f0702ae;

    public static final int mobvista_wall_shuffle_shape_btn = 0x7f0702af;

    public static final int mobvista_wall_star_nor = 0x7f0702b0;

    public static final int mobvista_wall_star_sel = 0x7f0702b1;

    public static final int mobvista_wall_tab_shape = 0x7f0702b2;

    public static final int mobvista_wall_view_download_shape_btn = 0x7f0702b3;

    public static final int mobvista_wall_view_img_back = 0x7f0702b4;

    public static final int mobvista_wall_view_shape_btn = 0x7f0702b5;

    public static final int mobvista_wall_white_shadow = 0x7f0702b6;
  }

  public static final class id {
    private id() {}

    public static final int iv_campaign_big = 0x7f09020a;

    public static final int iv_campaign_icon = 0x7f09020b;

    public static final int iv_close = 0x7f09020c;

    public static final int linescroll = 0x7f090219;

    public static final int ll_content = 0x7f09021f;

    public static final int ll_level = 0x7f090220;

    public static final int mobista_wall_ratingbar = 0x7f0902d2;

    public static final int mobivsta_view_cover = 0x7f0902d3;

    public static final int mobvista_appwall_mediaview = 0x7f0902d4;

    public static final int mobvista_appwall_tab_shape = 0x7f0902d5;

    public static final int mobvista_btn_wall_retry = 0x7f0902d6;

    public static final int mobvista_fb_mediaview_layout = 0x7f0902d7;

    public static final int mobvista_feeds_fl = 0x7f0902d8;

    public static final int mobvista_feeds_iv_icon = 0x7f0902d9;

    public static final int mobvista_feeds_iv_play = 0x7f0902da;

    public static final int mobvista_feeds_iv_playend_pic = 0x7f0902db;

    public static final int mobvista_feeds_iv_sound = 0x7f0902dc;

    public static final int mobvista_feeds_ll_loading = 0x7f0902dd;

    public static final int mobvista_feeds_ll_main = 0x7f0902de;

    public static final int mobvista_feeds_ll_pro_dur = 0x7f0902df;

    public static final int mobvista_feeds_ll_sur_container = 0x7f0902e0;

    public static final int mobvista_feeds_probar = 0x7f0902e1;

    public static final int mobvista_feeds_progress = 0x7f0902e2;

    public static final int mobvista_feeds_rl_main = 0x7f0902e3;

    public static final int mobvista_feeds_rl_playend = 0x7f0902e4;

    public static final int mobvista_feeds_rl_playroot = 0x7f0902e5;

    public static final int mobvista_feeds_rl_root = 0x7f0902e6;

    public static final int mobvista_feeds_sv_level = 0x7f0902e7;

    public static final int mobvista_feeds_tv_alldur = 0x7f0902e8;

    public static final int mobvista_feeds_tv_appName = 0x7f0902e9;

    public static final int mobvista_feeds_tv_cta = 0x7f0902ea;

    public static final int mobvista_feeds_tv_cur_pos = 0x7f0902eb;

    public static final int mobvista_feeds_tv_desc = 0x7f0902ec;

    public static final int mobvista_feeds_vfpv = 0x7f0902ed;

    public static final int mobvista_full_animation_content = 0x7f0902ee;

    public static final int mobvista_full_animation_player = 0x7f0902ef;

    public static final int mobvista_full_iv_close = 0x7f0902f0;

    public static final int mobvista_full_pb_loading = 0x7f0902f1;

    public static final int mobvista_full_player_parent = 0x7f0902f2;

    public static final int mobvista_full_rl_close = 0x7f0902f3;

    public static final int mobvista_full_rl_playcontainer = 0x7f0902f4;

    public static final int mobvista_full_tv_display_content = 0x7f0902f5;

    public static final int mobvista_full_tv_display_description = 0x7f0902f6;

    public static final int mobvista_full_tv_display_icon = 0x7f0902f7;

    public static final int mobvista_full_tv_display_title = 0x7f0902f8;

    public static final int mobvista_full_tv_feeds_star = 0x7f0902f9;

    public static final int mobvista_full_tv_install = 0x7f0902fa;

    public static final int mobvista_handle_imageview = 0x7f0902fb;

    public static final int mobvista_handle_layout = 0x7f0902fc;

    public static final int mobvista_handle_newtip_area = 0x7f0902fd;

    public static final int mobvista_handle_newtip_iv = 0x7f0902fe;

    public static final int mobvista_indicator = 0x7f0902ff;

    public static final int mobvista_interstitial_iv_close = 0x7f090300;

    public static final int mobvista_interstitial_pb = 0x7f090301;

    public static final int mobvista_interstitial_rl_close = 0x7f090302;

    public static final int mobvista_interstitial_wv = 0x7f090303;

    public static final int mobvista_iv_adbanner = 0x7f090304;

    public static final int mobvista_iv_appicon = 0x7f090305;

    public static final int mobvista_iv_close = 0x7f090306;

    public static final int mobvista_iv_hottag = 0x7f090307;

    public static final int mobvista_iv_icon = 0x7f090308;

    public static final int mobvista_iv_iconbg = 0x7f090309;

    public static final int mobvista_iv_pause = 0x7f09030a;

    public static final int mobvista_iv_play = 0x7f09030b;

    public static final int mobvista_iv_playend_pic = 0x7f09030c;

    public static final int mobvista_iv_sound = 0x7f09030d;

    public static final int mobvista_iv_sound_animation = 0x7f09030e;

    public static final int mobvista_iv_vastclose = 0x7f09030f;

    public static final int mobvista_iv_vastok = 0x7f090310;

    public static final int mobvista_jscommon_checkBox = 0x7f090311;

    public static final int mobvista_jscommon_okbutton = 0x7f090312;

    public static final int mobvista_jscommon_webcontent = 0x7f090313;

    public static final int mobvista_ll_bottomlayout = 0x7f090314;

    public static final int mobvista_ll_loading = 0x7f090315;

    public static final int mobvista_ll_playerview_container = 0x7f090316;

    public static final int mobvista_my_big_img = 0x7f090317;

    public static final int mobvista_native_pb = 0x7f090318;

    public static final int mobvista_native_rl_root = 0x7f090319;

    public static final int mobvista_nativex_webview_layout = 0x7f09031a;

    public static final int mobvista_nativex_webview_layout_webview = 0x7f09031b;

    public static final int mobvista_offerWall_tv_title = 0x7f09031c;

    public static final int mobvista_offerwall_iv_back = 0x7f09031d;

    public static final int mobvista_offerwall_iv_close = 0x7f09031e;

    public static final int mobvista_offerwall_pb = 0x7f09031f;

    public static final int mobvista_offerwall_reward_dialog_resume_text = 0x7f090320;

    public static final int mobvista_offerwall_reward_dialog_stop_text = 0x7f090321;

    public static final int mobvista_offerwall_reward_pb = 0x7f090322;

    public static final int mobvista_offerwall_reward_rl_progress = 0x7f090323;

    public static final int mobvista_offerwall_reward_tv_sound = 0x7f090324;

    public static final int mobvista_offerwall_reward_wv = 0x7f090325;

    public static final int mobvista_offerwall_rl_close = 0x7f090326;

    public static final int mobvista_offerwall_rl_top = 0x7f090327;

    public static final int mobvista_offerwall_siv = 0x7f090328;

    public static final int mobvista_offerwall_tv_desc = 0x7f090329;

    public static final int mobvista_offerwall_tv_no_offer = 0x7f09032a;

    public static final int mobvista_offerwall_vfpv = 0x7f09032b;

    public static final int mobvista_offerwall_wv = 0x7f09032c;

    public static final int mobvista_playercommon_ll_loading = 0x7f09032d;

    public static final int mobvista_playercommon_ll_sur_container = 0x7f09032e;

    public static final int mobvista_playercommon_rl_root = 0x7f09032f;

    public static final int mobvista_progress = 0x7f090330;

    public static final int mobvista_retry_desc = 0x7f090331;

    public static final int mobvista_rl_bodycontainer = 0x7f090332;

    public static final int mobvista_rl_bottomcontainer = 0x7f090333;

    public static final int mobvista_rl_close = 0x7f090334;

    public static final int mobvista_rl_content = 0x7f090335;

    public static final int mobvista_rl_indicater = 0x7f090336;

    public static final int mobvista_rl_mediaview_root = 0x7f090337;

    public static final int mobvista_rl_playing_close = 0x7f090338;

    public static final int mobvista_rl_top = 0x7f090339;

    public static final int mobvista_rl_topcontainer = 0x7f09033a;

    public static final int mobvista_rlayout_title = 0x7f09033b;

    public static final int mobvista_sound_switch = 0x7f09033c;

    public static final int mobvista_sv_starlevel = 0x7f09033d;

    public static final int mobvista_textureview = 0x7f09033e;

    public static final int mobvista_tv_adtag = 0x7f09033f;

    public static final int mobvista_tv_appdesc = 0x7f090340;

    public static final int mobvista_tv_apptitle = 0x7f090341;

    public static final int mobvista_tv_cta = 0x7f090342;

    public static final int mobvista_tv_desc = 0x7f090343;

    public static final int mobvista_tv_install = 0x7f090344;

    public static final int mobvista_tv_loading = 0x7f090345;

    public static final int mobvista_tv_sound = 0x7f090346;

    public static final int mobvista_tv_vasttag = 0x7f090347;

    public static final int mobvista_tv_vasttitle = 0x7f090348;

    public static final int mobvista_underline_indicator = 0x7f090349;

    public static final int mobvista_vfpv = 0x7f09034a;

    public static final int mobvista_video_templete_container = 0x7f09034b;

    public static final int mobvista_video_templete_progressbar = 0x7f09034c;

    public static final int mobvista_video_templete_videoview = 0x7f09034d;

    public static final int mobvista_video_templete_webview_parent = 0x7f09034e;

    public static final int mobvista_view_bottomline = 0x7f09034f;

    public static final int mobvista_view_shadow = 0x7f090350;

    public static final int mobvista_viewgroup_ctaroot = 0x7f090351;

    public static final int mobvista_wall_pager = 0x7f090352;

    public static final int mobvista_windwv_close = 0x7f090353;

    public static final int mobvista_windwv_content = 0x7f090354;

    public static final int progressBar = 0x7f090380;

    public static final int progressBar1 = 0x7f090381;

    public static final int rl_MainRlayout = 0x7f090392;

    public static final int rl_mark = 0x7f090394;

    public static final int rl_refurbish = 0x7f090397;

    public static final int rl_top_big = 0x7f090399;

    public static final int textView = 0x7f0903dc;

    public static final int tv_app_name = 0x7f090501;

    public static final int tv_dest = 0x7f090503;

    public static final int tv_install = 0x7f090506;
  }

  public static final class layout {
    private layout() {}

    public static final int loading_alert = 0x7f0c0088;

    public static final int mobvista_feeds_activity = 0x7f0c00c1;

    public static final int mobvista_feeds_ad_view = 0x7f0c00c2;

    public static final int mobvista_feeds_player_view = 0x7f0c00c3;

    public static final int mobvista_interstitial_activity = 0x7f0c00c4;

    public static final int mobvista_jscommon_authoritylayout = 0x7f0c00c5;

    public static final int mobvista_nativex_fullbasescreen = 0x7f0c00c6;

    public static final int mobvista_nativex_fullscreen_top = 0x7f0c00c7;

    public static final int mobvista_nativex_mvmediaview = 0x7f0c00c8;

    public static final int mobvista_nativex_playerview = 0x7f0c00c9;

    public static final int mobvista_offerwall_activity = 0x7f0c00ca;

    public static final int mobvista_offerwall_reward_activity = 0x7f0c00cb;

    public static final int mobvista_offerwall_reward_exit_dialog = 0x7f0c00cc;

    public static final int mobvista_playercommon_player_view = 0x7f0c00cd;

    public static final int mobvista_reward_activity_video_templete = 0x7f0c00ce;

    public static final int mobvista_reward_clickable_cta = 0x7f0c00cf;

    public static final int mobvista_reward_endcard_h5 = 0x7f0c00d0;

    public static final int mobvista_reward_endcard_native_hor = 0x7f0c00d1;

    public static final int mobvista_reward_endcard_native_land = 0x7f0c00d2;

    public static final int mobvista_reward_endcard_vast = 0x7f0c00d3;

    public static final int mobvista_reward_videoview_item = 0x7f0c00d4;

    public static final int mobvista_wall = 0x7f0c00d5;

    public static final int mobvista_wall_click_loading = 0x7f0c00d6;

    public static final int mobvista_wall_fb_mediaview = 0x7f0c00d7;

    public static final int mobvista_wall_fragment_tablist = 0x7f0c00d8;

    public static final int mobvista_wall_layout_handler_entry = 0x7f0c00d9;

    public static final int mobvista_wall_loading = 0x7f0c00da;

    public static final int mobvista_wall_ratingbar_wall = 0x7f0c00db;

    public static final int mobvista_wall_retry = 0x7f0c00dc;

    public static final int mobvista_wall_shuffle_fm_main = 0x7f0c00dd;
  }

  public static final class string {
    private string() {}

    public static final int mobvista_offerwall_reward_exit_desc = 0x7f1100f5;

    public static final int mobvista_offerwall_reward_left_btn_text = 0x7f1100f6;

    public static final int mobvista_offerwall_reward_right_btn_text = 0x7f1100f7;

    public static final int mobvista_offerwall_title = 0x7f1100f8;

    public static final int mobvista_reward_appdesc = 0x7f1100f9;

    public static final int mobvista_reward_apptitle = 0x7f1100fa;

    public static final int mobvista_reward_clickable_cta_btntext = 0x7f1100fb;

    public static final int mobvista_reward_endcard_ad = 0x7f1100fc;

    public static final int mobvista_reward_endcard_vast_notice = 0x7f1100fd;

    public static final int mobvista_reward_install = 0x7f1100fe;
  }

  public static final class style {
    private style() {}

    public static final int mobvista_style_ratingbar = 0x7f1201d3;

    public static final int reward_warn_dialog = 0x7f1201d6;
  }
}
