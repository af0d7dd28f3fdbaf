package top.pelsator.yujian;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int account_edit = 2131034112;
        public static int account_settings = 2131034113;
        public static int account_update = 2131034114;
        public static int account_verification = 2131034115;
        public static int admin_launcher = 2131034116;
        public static int card_chevron = 2131034117;
        public static int card_clock = 2131034118;
        public static int card_eye = 2131034119;
        public static int card_interest = 2131034120;
        public static int chat_add_media = 2131034121;
        public static int chat_broken_media = 2131034122;
        public static int home_city_activity = 2131034204;
        public static int home_filter = 2131034205;
        public static int home_pin = 2131034206;
        public static int nav_add = 2131034207;
        public static int nav_back_edge = 2131034208;
        public static int nav_bell = 2131034209;
        public static int nav_chat = 2131034210;
        public static int nav_home = 2131034211;
        public static int nav_share = 2131034212;
        public static int nav_support = 2131034213;
        public static int nav_user = 2131034214;
        public static int report_image = 2131034227;
        public static int tab_add = 2131034228;
        public static int tab_add_active = 2131034229;
        public static int tab_home = 2131034230;
        public static int tab_home_active = 2131034231;
        public static int tab_message = 2131034232;
        public static int tab_message_icon = 2131034233;
        public static int tab_mine = 2131034234;
        public static int tab_mine_active = 2131034235;
        public static int tab_plaza = 2131034236;
        public static int tab_plaza_active = 2131034237;
        public static int verified_check = 2131034238;

        private drawable() {
        }
    }

    public static final class style {
        public static int YujianTheme = 2131492908;

        private style() {
        }
    }
}
