package com.telnora.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2131099764;
        public static int notification_accent = 2131100590;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230898;
        public static int ic_launcher_foreground = 2131230899;
        public static int ic_stat_notification = 2131230911;
        public static int splash = 2131230986;

        private drawable() {
        }
    }

    public static final class font {
        public static int poppins_bold = 2131296256;
        public static int poppins_medium = 2131296257;
        public static int poppins_regular = 2131296258;
        public static int poppins_semibold = 2131296259;

        private font() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131558429;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;
        public static int ic_launcher_round = 2131689474;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int intro = 2131820545;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131886108;
        public static int bubble_back_to_app = 2131886116;
        public static int bubble_chip_email = 2131886117;
        public static int bubble_chip_phone = 2131886118;
        public static int bubble_close = 2131886119;
        public static int bubble_content_description = 2131886120;
        public static int bubble_copied_text = 2131886121;
        public static int bubble_copied_toast = 2131886122;
        public static int bubble_copy_email = 2131886123;
        public static int bubble_copy_existing = 2131886124;
        public static int bubble_copy_message = 2131886125;
        public static int bubble_copy_phone = 2131886126;
        public static int bubble_dismiss = 2131886127;
        public static int bubble_existing_ready_text = 2131886128;
        public static int bubble_existing_ready_title = 2131886129;
        public static int bubble_existing_sent_text = 2131886130;
        public static int bubble_existing_sent_title = 2131886131;
        public static int bubble_generate = 2131886132;
        public static int bubble_generate_error = 2131886133;
        public static int bubble_generate_timeout = 2131886134;
        public static int bubble_generate_unavailable = 2131886135;
        public static int bubble_generating = 2131886136;
        public static int bubble_generating_hint = 2131886137;
        public static int bubble_generating_title = 2131886138;
        public static int bubble_invite_member = 2131886139;
        public static int bubble_invite_member_text = 2131886140;
        public static int bubble_invite_visitor = 2131886141;
        public static int bubble_invite_visitor_text = 2131886142;
        public static int bubble_mark_sent = 2131886143;
        public static int bubble_mark_sent_error = 2131886144;
        public static int bubble_mark_sent_timeout = 2131886145;
        public static int bubble_marked_sent = 2131886146;
        public static int bubble_marking_sent = 2131886147;
        public static int bubble_network_error = 2131886148;
        public static int bubble_offer_message = 2131886149;
        public static int bubble_offer_message_invite = 2131886150;
        public static int bubble_offer_no = 2131886151;
        public static int bubble_offer_title = 2131886152;
        public static int bubble_offer_yes = 2131886153;
        public static int bubble_pill = 2131886154;
        public static int bubble_prepare = 2131886155;
        public static int bubble_prepare_text = 2131886156;
        public static int bubble_prepare_title = 2131886157;
        public static int bubble_quick_copy = 2131886158;
        public static int bubble_ready_title = 2131886159;
        public static int bubble_session_expired = 2131886160;
        public static int bubble_share_hint = 2131886161;
        public static int bubble_step_check = 2131886162;
        public static int bubble_step_dossier = 2131886163;
        public static int bubble_step_read = 2131886164;
        public static int bubble_step_write = 2131886165;
        public static int bubble_work_channel = 2131886166;
        public static int bubble_work_title = 2131886167;
        public static int custom_url_scheme = 2131886201;
        public static int gcm_defaultSenderId = 2131886221;
        public static int google_api_key = 2131886225;
        public static int google_app_id = 2131886226;
        public static int google_crash_reporting_api_key = 2131886227;
        public static int google_storage_bucket = 2131886228;
        public static int intro_skip = 2131886231;
        public static int lock_cover_title = 2131886233;
        public static int lock_disable = 2131886234;
        public static int lock_disable_title = 2131886235;
        public static int lock_offer_message = 2131886236;
        public static int lock_offer_no = 2131886237;
        public static int lock_offer_title = 2131886238;
        public static int lock_offer_yes = 2131886239;
        public static int lock_prompt_subtitle = 2131886240;
        public static int lock_prompt_title = 2131886241;
        public static int lock_unlock = 2131886242;
        public static int package_name = 2131886352;
        public static int press_again_to_exit = 2131886358;
        public static int project_id = 2131886359;
        public static int share_choice_autopilot = 2131886366;
        public static int share_choice_fill = 2131886367;
        public static int share_choice_title = 2131886368;
        public static int share_no_link = 2131886369;
        public static int title_activity_main = 2131886376;
        public static int webview_update_button = 2131886377;
        public static int webview_update_required = 2131886378;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131951627;
        public static int AppTheme_Check = 2131951628;
        public static int AppTheme_NoActionBar = 2131951629;
        public static int AppTheme_NoActionBarLaunch = 2131951630;

        private style() {
        }
    }

    public static final class xml {
        public static int config = 2132082688;
        public static int file_paths = 2132082689;

        private xml() {
        }
    }
}
