package com.telsavio.pocptt;

public final class R {
    private R() {}

    public static final class id {
        private id() {}

        public static int a11yBanner  = 2131296270;
        public static int a11yFix     = 2131296271;
        public static int a11yHide    = 2131296272;
        public static int actionRow   = 2131296309;
        public static int ask         = 2131296342;
        public static int askExpiry   = 2131296343;
        public static int bottomNav        = 2131296356;
        public static int bottomNavDivider = 2131296357;
        public static int manual      = 2131296550;
        public static int manualExpiry= 2131296551;
        public static int pick        = 2131296660;
        public static int cancel      = 2131296380;
        public static int save        = 2131296701;
        public static int reset       = 2131296684;
        public static int empty       = 2131296471;
        public static int state       = 2131296773;
        public static int meter       = 2131296581;
        public static int meterText   = 2131296582;
        public static int hint        = 2131296509;
        public static int title       = 2131296813;
        public static int pttButton   = 2131296674;
        public static int pttArea     = 2131296673;
        public static int who         = 2131296846;
        public static int info        = 2131296523;
        public static int hangUp      = 2131296506;
        public static int settings    = 2131296740;

        public static int lastHeardList   = 2131296534;
        public static int lastHeardPanel  = 2131296535;
        public static int lastHeardScroll = 2131296536;
        public static int lastHeardTitle  = 2131296537;
        public static int dupBanner      = 2131296460;
        public static int dupText        = 2131296462;
        public static int dupRetry      = 2131296461;
        public static int status       = 2131296776;
        public static int list         = 2131296546;
        public static int exit         = 2131296476;
        public static int channelBtn   = 2131296402;
        public static int channelBar   = 2131296401;
        public static int chanAlt      = 2131296400;
        public static int dlgDown      = 2131296449;
        public static int dlgUp        = 2131296450;
        public static int rxGain       = 2131296698;
        public static int txGain       = 2131296828;
        public static int txGainText   = 2131296829;
        public static int rxGainText   = 2131296699;
        public static int rxMeter      = 2131296700;
        public static int rfLink       = 2131296688;
        public static int pwrBanner    = 2131296675;
        public static int pwrText      = 2131296678;
        public static int pwrFix       = 2131296676;
        public static int pwrHide      = 2131296677;
        public static int peerView     = 2131296656;
        public static int chApply      = 2131296388;
        public static int chRx         = 2131296393;
        public static int chTx         = 2131296396;
        public static int chPower      = 2131296392;
        public static int chCtcss      = 2131296389;
        public static int chSq         = 2131296394;
        public static int chNarrow     = 2131296391;
        public static int chTest       = 2131296395;
        public static int chMsg        = 2131296390;
        public static int mapArea      = 2131296552;
        public static int mapView      = 2131296554;
        public static int mapRecenter  = 2131296553;
        public static int knobBlock = 2131296530;
        public static int knobPrev  = 2131296532;
        public static int knobNext  = 2131296531;

        public static int roomUsersBtn = 2131296694;

        public static int selfView      = 2131296739;
        public static int pip           = 2131296662;
        public static int pipWrap       = 2131296665;
        public static int pipImage      = 2131296663;
        public static int pipStop       = 2131296664;

        public static int navCamera     = 2131296618;
        public static int navReplay     = 2131296619;
        public static int btnCapture    = 2131296364;
        public static int btnFlip       = 2131296365;
        public static int preview       = 2131296669;
        public static int navRoom       = 2131296620;
        public static int navSettings   = 2131296621;

        public static int sosBanner   = 2131296755;

        public static int vendorMsg    = 2131296835;
        public static int btnActionCam = 2131296362;
        public static int btnReplayRow = 2131296367;
        public static int replayBtn    = 2131296683;

        public static int myCam        = 2131296617;

        public static int gpsBadge     = 2131296500;
        public static int rfProbe      = 2131296689;
        public static int camBadge     = 2131296379;
        public static int linkBadge    = 2131296545;

        public static int previewBar    = 2131296670;
        public static int photoPreviewWrap = 2131296659;
        public static int photoPreview  = 2131296658;
        public static int recBadge      = 2131296681;
        public static int muteBadge     = 2131296616;
        public static int reviewBar     = 2131296687;
        public static int btnVideo      = 2131296370;
        public static int btnPhoto      = 2131296366;
        public static int btnSend       = 2131296369;
        public static int btnRetake     = 2131296368;
        public static int btnCancel     = 2131296363;
        public static int result        = 2131296685;
        public static int rows          = 2131296697;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main          = 2131492893;
        public static int activity_settings      = 2131492897;
        public static int activity_advanced      = 2131492892;
        public static int activity_sim_info      = 2131492898;
        public static int activity_photo_capture = 2131492894;
        public static int activity_sms_list      = 2131492899;
        public static int activity_private_video = 2131492895;
        public static int activity_rf_link_setup = 2131492896;
        public static int dialog_ptt             = 2131492917;
        public static int item_compact           = 2131492918;
        public static int item_compact_choice    = 2131492919;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher    = 2131623936;
        public static int ic_launcher_bg = 2131623937;
        public static int ic_launcher_fg = 2131623938;
    }

    public static final class raw {
        private raw() {}
        public static int skc_ca = 2131755008;
    }

    public static final class xml {
        private xml() {}
        public static int device_admin             = 2132017153;
        public static int accessibility_ptt_config = 2132017152;
        public static int file_paths               = 2132017154;
    }

    public static final class drawable {
        private drawable() {}
        public static int ptt_normal            = 2131230971;
        public static int setting_row_bg      = 2131230978;
        public static int nav_item_bg         = 2131230947;
        public static int setting_row_accent  = 2131230977;
        public static int ic_gps_pin          = 2131230866;
        public static int ic_ht               = 2131230867;
        public static int ic_nav_gear         = 2131230881;
        public static int ptt_active          = 2131230969;
        public static int ptt_away            = 2131230970;
        public static int ptt_other           = 2131230973;
        public static int ptt_offline         = 2131230972;
        public static int ptt_rx              = 2131230975;
        public static int ptt_rflink          = 2131230974;
        public static int last_heard_panel    = 2131230884;
        public static int ic_mic_off          = 2131230876;
        public static int ic_stat_ptt       = 2131230883;
    }

    public static final class string {
        private string() {}

        public static int app_name              = 2131820583;
        public static int tot                   = 2131820980;
        public static int close_app             = 2131820643;
        public static int settings_gear                 = 2131820961;
        public static int settings              = 2131820960;
        public static int channel               = 2131820634;
        public static int server                = 2131820955;
        public static int auto_start            = 2131820587;
        public static int obsolete_title        = 2131820841;
        public static int obsolete_msg          = 2131820838;
        public static int obsolete_remove       = 2131820839;
        public static int obsolete_keep         = 2131820837;
        public static int obsolete_removed      = 2131820840;
        public static int obsolete_failed       = 2131820835;
        public static int obsolete_hidden       = 2131820836;
        public static int kiosk_pin             = 2131821335;
        public static int kiosk_pin_wrong       = 2131821336;
        public static int exit_title            = 2131820662;
        public static int exit_confirm          = 2131820660;
        public static int exit_ok               = 2131820661;
        public static int dup_login             = 2131820650;
        public static int dup_retry             = 2131820651;
        public static int dup_short             = 2131820652;
        public static int dup_status            = 2131820653;
        public static int exit                  = 2131820659;
        public static int listen_only           = 2131820711;
        public static int offline               = 2131820843;
        public static int push_to_talk          = 2131820864;
        public static int check_update          = 2131820638;
        public static int check_update_hint     = 2131820639;
        public static int last_heard_title      = 2131820704;
        public static int last_heard_empty      = 2131820703;
        public static int heard_just_now        = 2131820685;
        public static int heard_mins            = 2131820686;
        public static int heard_hours           = 2131820684;
        public static int checking_plan         = 2131820641;
        public static int plan_bad              = 2131820855;
        public static int plan_ok               = 2131820857;
        public static int plan_neterr           = 2131820856;
        public static int zello_keys_hint       = 2131820992;
        public static int accessibility_ptt_desc= 2131820575;
        public static int accessibility_ptt_label= 2131820576;
        public static int enable_a11y_ptt       = 2131820654;
        public static int account               = 2131820577;
        public static int hint_username         = 2131820696;
        public static int hint_password         = 2131820692;
        public static int hint_url              = 2131820695;
        public static int call_auto_switch      = 2131820620;
        public static int call_auto_switch_hint = 2131820621;
        public static int roger_beep_hint        = 2131820944;
        public static int ready_chime_hint       = 2131820882;
        public static int dim_idle_hint         = 2131820647;
        public static int wake_on_rx            = 2131820984;
        public static int wake_on_rx_hint       = 2131820985;
        public static int press_key_now         = 2131820860;
        public static int join                  = 2131820699;
        public static int online                = 2131820844;
        public static int connecting            = 2131820645;
        public static int reconnecting          = 2131820884;
        public static int users_zero              = 2131820983;
        public static int users_in_room               = 2131820982;
        public static int a11y_warn              = 2131820545;
        public static int a11y_fix               = 2131820544;
        public static int checking_login       = 2131820640;
        public static int login_ok             = 2131820716;
        public static int login_bad            = 2131820712;
        public static int login_failed          = 2131820713;
        public static int login_failed_short    = 2131820715;
        public static int login_failed_hint     = 2131820714;
        public static int advanced_ptt          = 2131820579;
        public static int mic_gain              = 2131820760;
        public static int alert_vol_fmt       = 2131820581;
        public static int roger_beep_vol_fmt = 2131820945;
        public static int offcentral           = 2131820842;
        public static int hint_central         = 2131820689;
        public static int hint_offcentral      = 2131820691;
        public static int bind_down            = 2131820590;
        public static int advanced_settings    = 2131820580;
        public static int knob_hint            = 2131820702;
        public static int hint_knob            = 2131820690;
        public static int ptt_intent_hint      = 2131820861;
        public static int rf_chan_warn         = 2131820900;
        public static int floor_idle             = 2131820668;
        public static int room_users_btn       = 2131820946;
        public static int room_users_desc      = 2131820947;

        public static int entering_room          = 2131820655;
        public static int photo_sent_label       = 2131820853;
        public static int cam_menu_title         = 2131820631;
        public static int cam_on_toast           = 2131820632;
        public static int cam_room_notice        = 2131820633;
        public static int gps_badge      = 2131820680;
        public static int cam_badge      = 2131820630;
        public static int photo_close_in       = 2131820852;

        public static int pos_public           = 2131820858;
        public static int pos_public_hint      = 2131820859;
        public static int rf_chan              = 2131820889;
        public static int rf_chan_hint         = 2131820893;
        public static int rf_chan_tx           = 2131820899;
        public static int rf_chan_rx           = 2131820896;
        public static int rf_chan_sq           = 2131820897;

        public static int state_rx             = 2131820974;
        public static int state_tx             = 2131820975;
        public static int watch_gain           = 2131820986;
        public static int watch_gain_hint      = 2131820988;
        public static int watch_gain_fmt      = 2131820987;

        public static int rf_link              = 2131820906;
        public static int rf_link_confirm      = 2131820907;
        public static int rf_link_denied     = 2131820908;
        public static int rf_link_off        = 2131820913;
        public static int rf_link_locked   = 2131820911;
        public static int rf_link_locked_title  = 2131820912;

        public static int state_watch_room     = 2131820976;
        public static int state_other_room     = 2131820972;
        public static int bind_ptt             = 2131820592;

        public static int rec_badge            = 2131820883;

        public static int bind_up              = 2131820594;
        public static int binding_cancelled    = 2131820595;
        public static int binding_cleared      = 2131820596;
        public static int bind_keys_hint       = 2131820591;

        public static int key_probe            = 2131820700;
        public static int key_probe_hint       = 2131820701;

        public static int rf_knob              = 2131820901;
        public static int rf_knob_hint         = 2131820902;
        public static int rf_knob_next         = 2131820903;
        public static int rf_knob_prev         = 2131820904;
        public static int rf_knob_sent         = 2131820905;
        public static int state_listen       = 2131820971;

        public static int sos_button          = 2131820966;
        public static int sos_confirm         = 2131820967;
        public static int sos_send            = 2131820968;
        public static int sos_sent            = 2131820969;
        public static int sos_acked           = 2131820965;
        public static int zello_conflict_hint = 2131820991;
        public static int btn_photo            = 2131820606;
        public static int btn_replay_row       = 2131820607;
        public static int rf_setup             = 2131820918;
        public static int rf_stop_msg          = 2131820937;
        public static int rf_stop_title        = 2131820939;

        public static int nav_photo            = 2131820826;
        public static int rf_stop_no           = 2131820938;
        public static int rf_stop_yes          = 2131820940;

        public static int pv_title             = 2131820876;
        public static int pv_none              = 2131820868;
        public static int pv_self              = 2131820873;
        public static int pv_peer              = 2131820869;
        public static int pv_waiting           = 2131820877;
        public static int pv_peer_stopped      = 2131820870;
        public static int pv_stale             = 2131820874;
        public static int pv_cam_off           = 2131820865;
        public static int pv_stop_send         = 2131820875;
        public static int pv_cam_on            = 2131820866;
        public static int pv_pip_on            = 2131820872;
        public static int pv_pip_off           = 2131820871;
        public static int pv_hangup            = 2131820867;

        public static int advanced             = 2131820578;
        public static int aprs_ssid_label      = 2131820585;
        public static int asl_rooms_btn        = 2131820586;
        public static int bind_sos             = 2131820593;
        public static int btn_actioncam        = 2131820604;
        public static int btn_actioncam_on     = 2131820605;
        public static int btn_video_off        = 2131820608;
        public static int btn_video_on         = 2131820609;
        public static int call_return_sec      = 2131820629;
        public static int dmr_id_check         = 2131820648;
        public static int dmr_id_label         = 2131820649;
        public static int every_sec            = 2131820658;
        public static int gps_power_save       = 2131820681;
        public static int gps_power_save_hint  = 2131820682;
        public static int gps_report           = 2131820683;
        public static int hint_ptt_down        = 2131820693;
        public static int hint_ptt_up          = 2131820694;
        public static int last_tx_named        = 2131820705;
        public static int last_tx_time         = 2131820706;
        public static int last_tx_time_named   = 2131820707;
        public static int link_down_badge      = 2131820708;
        public static int link_off_badge       = 2131820709;
        public static int link_wait_badge      = 2131820710;
        public static int logout_change_user   = 2131820717;
        public static int mic_gain_fmt         = 2131820761;
        public static int nav_camera           = 2131820825;
        public static int nav_replay           = 2131820827;
        public static int nav_room             = 2131820828;
        public static int nav_settings         = 2131820829;
        public static int new_rooms_add        = 2131820830;
        public static int new_rooms_added      = 2131820831;
        public static int new_rooms_failed     = 2131820832;
        public static int new_rooms_skip       = 2131820833;
        public static int new_rooms_title      = 2131820834;
        public static int other_room_chirp     = 2131820845;
        public static int other_room_chirp_hint = 2131820846;
        public static int pip_stop             = 2131820854;
        public static int ptt_offline          = 2131820862;
        public static int pwr_adaptive         = 2131820878;
        public static int pwr_fix              = 2131820879;
        public static int pwr_hide             = 2131820880;
        public static int pwr_warn             = 2131820881;
        public static int replay_btn           = 2131820885;
        public static int replay_close         = 2131820886;
        public static int replay_empty         = 2131820887;
        public static int replay_title         = 2131820888;
        public static int rf_chan_alt          = 2131820890;
        public static int rf_chan_apply        = 2131820891;
        public static int rf_chan_ctcss        = 2131820892;
        public static int rf_chan_narrow       = 2131820894;
        public static int rf_chan_power        = 2131820895;
        public static int rf_chan_test         = 2131820898;
        public static int rf_link_go           = 2131820909;
        public static int rf_link_hint         = 2131820910;
        public static int rf_probe             = 2131820914;
        public static int rf_probe_hint        = 2131820915;
        public static int rf_probe_running     = 2131820916;
        public static int rf_section           = 2131820917;
        public static int rf_setup_cancel      = 2131820919;
        public static int rf_setup_meter_clip  = 2131820920;
        public static int rf_setup_meter_hot   = 2131820921;
        public static int rf_setup_meter_idle  = 2131820922;
        public static int rf_setup_meter_low   = 2131820923;
        public static int rf_setup_meter_ok    = 2131820924;
        public static int rf_setup_note        = 2131820925;
        public static int rf_setup_reset       = 2131820926;
        public static int rf_setup_rx          = 2131820927;
        public static int rf_setup_rx_hint     = 2131820928;
        public static int rf_setup_rx_val      = 2131820929;
        public static int rf_setup_save        = 2131820930;
        public static int rf_setup_saved       = 2131820931;
        public static int rf_setup_state_idle  = 2131820932;
        public static int rf_setup_title       = 2131820933;
        public static int rf_setup_tx          = 2131820934;
        public static int rf_setup_tx_hint     = 2131820935;
        public static int rf_setup_tx_val      = 2131820936;
        public static int rf_vendor_off        = 2131820941;
        public static int rf_vendor_on         = 2131820942;
        public static int save                 = 2131820949;
        public static int saved                = 2131820950;
        public static int ssid_label           = 2131820970;
        public static int state_rf_link        = 2131820973;
        public static int watch_on             = 2131820989;
        public static int watch_on_hint        = 2131820990;
    }

    public static final class dimen {
        private dimen() {}
        public static int ptt_mid_name         = 2131165957;
        public static int ui_padding         = 2131165979;
        public static int channel_margin_top = 2131165269;
        public static int status_text        = 2131165970;
        public static int floor_text         = 2131165333;
        public static int channel_text       = 2131165270;
        public static int sim_head_pad           = 2131165967;
        public static int sim_head          = 2131165966;
        public static int sim_text        = 2131165969;
        public static int sim_line_extra = 2131165968;
        public static int sim_btn_text   = 2131165965;
        public static int ptt_min_height= 2131165959;
        public static int ptt_margin_v    = 2131165956;
        public static int ptt_mid_text   = 2131165958;
        public static int ptt_text =    2131165964;
        public static int ptt_sub_name = 2131165962;
        public static int ptt_sub_text= 2131165963;
        public static int ptt_rf_tag  = 2131165961;
        public static int ptt_rf_freq = 2131165960;
        public static int ptt_list_name = 2131165954;
        public static int ptt_list_text = 2131165955;
    }

    public static final class color {
        private color() {}
        public static int page_bg = 2131100368;
    }

    public static final class array {
        private array() {}
        public static int ssid_options = 2130903042;
        public static int gps_modes    = 2130903041;
        public static int aprs_ssid_options = 2130903040;
    }

    public static final class bool {
        private bool() {}

        public static int bottom_nav = 2131034114;

        public static int ptt_list_panel = 2131034116;
    }

    public static final class style {
        private style() {}

        public static int Theme_PocPtt = 2131886702;
        public static int Theme_PocPtt_Fullscreen = 2131886703;

        public static int RoomDialog = 2131886398;
        public static int RoomDialog_Title = 2131886400;
        public static int RoomDialog_Item = 2131886399;

        public static int SimDialog = 2131886477;
        public static int SimDialog_Item = 2131886478;
        public static int SimDialog_Title = 2131886479;
    }

    public static final class integer {
        private integer() {}

        public static int normal_ptt_weight = 2131361858;

        public static int normal_log_weight = 2131361857;

        public static int ptt_list_rows = 2131361859;
    }

}
