package com.dalrilix.home;

public final class R {

    public static final class array {
        public static int com_google_android_gms_fonts_certs = 2130903041;
        public static int com_google_android_gms_fonts_certs_dev = 2130903042;
        public static int com_google_android_gms_fonts_certs_prod = 2130903043;
        public static int preloaded_fonts = 2130903049;

        private array() {}
    }

    public static final class color {
        public static int black = 2131099682;
        public static int house_background = 2131099756;
        public static int ic_launcher_background = 2131099757;
        public static int info_background = 2131099758;
        public static int mtrl_textinput_default_box_stroke_color = 2131100408;
        public static int white = 2131100437;

        private color() {}
    }

    public static final class drawable {
        public static int background_gradient = 2131230842;
        public static int button_background = 2131230851;
        public static int cancel = 2131230852;
        public static int ic_launcher_background = 2131230891;
        public static int ic_launcher_foreground = 2131230892;
        public static int ic_notification = 2131230900;
        public static int info = 2131230903;
        public static int rounded_button = 2131230976;
        public static int texture1 = 2131230978;
        public static int texture2 = 2131230979;
        public static int texture3 = 2131230980;

        private drawable() {}
    }

    public static final class font {
        public static int antonio_thin = 2131296256;
        public static int fa_light_300 = 2131296257;
        public static int fa_thin_100 = 2131296258;
        public static int google_sans_flex = 2131296259;
        public static int inter = 2131296260;
        public static int montserrat = 2131296261;
        public static int neythal_regular = 2131296262;

        private font() {}
    }

    public static final class id {
        public static int IpServer = 2131361797;
        public static int addServerButton = 2131361864;
        public static int applyButton = 2131361876;
        public static int buttonContainer = 2131361895;
        public static int cancelButton = 2131361899;
        public static int constraintLayout = 2131361923;
        public static int deleteButton = 2131361943;
        public static int icon = 2131362021;
        public static int inputPassword = 2131362032;
        public static int inputRemote = 2131362033;
        public static int inputUsername = 2131362034;
        public static int message = 2131362078;
        public static int nameServer = 2131362112;
        public static int overlay = 2131362150;
        public static int rootLayout = 2131362178;
        public static int scrollView = 2131362189;
        public static int serverList = 2131362204;
        public static int serverName = 2131362205;
        public static int txtPassword = 2131362293;
        public static int txtRemote = 2131362294;
        public static int txtUsername = 2131362295;
        public static int webview = 2131362311;

        private id() {}
    }

    public static final class layout {
        public static int activity_add_server = 2131558428;
        public static int activity_main = 2131558429;
        public static int activity_search_server = 2131558430;
        public static int activity_server_details = 2131558431;
        public static int activity_web_view = 2131558432;
        public static int custom_toast = 2131558434;

        private layout() {}
    }

    public static final class mipmap {
        public static int house = 2131689472;
        public static int house_foreground = 2131689473;
        public static int house_round = 2131689474;
        public static int ic_launcher = 2131689475;
        public static int ic_launcher_foreground = 2131689476;
        public static int ic_launcher_round = 2131689477;
        public static int info = 2131689478;
        public static int info_foreground = 2131689479;
        public static int info_round = 2131689480;

        private mipmap() {}
    }

    public static final class raw {
        public static int alerts = 2131820544;
        public static int doorbell = 2131820545;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 2131886108;
        public static int gcm_defaultSenderId = 2131886167;
        public static int google_api_key = 2131886171;
        public static int google_app_id = 2131886172;
        public static int google_crash_reporting_api_key = 2131886173;
        public static int google_storage_bucket = 2131886174;
        public static int project_id = 2131886283;

        private string() {}
    }

    public static final class style {
        public static int Base_Theme_Dalrilix123 = 2131951705;
        public static int Theme_Dalrilix123 = 2131952168;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2132082688;
        public static int data_extraction_rules = 2132082689;
        public static int network_security_config = 2132082690;

        private xml() {}
    }

    private R() {}
}
