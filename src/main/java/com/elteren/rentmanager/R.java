package com.elteren.rentmanager;

public final class R {
    private R() {}

    public static final class color {
        public static int bg = 0x7f010000;
        public static int brand_blue = 0x7f010001;
        public static int teal_600 = 0x7f010002;
        public static int white = 0x7f010003;

        private color() {}
    }

    public static final class drawable {
        public static int ic_app = 0x7f020000;
        public static int ic_room_placeholder = 0x7f020001;
        public static int rent_manager_share_poster = 0x7f020002;
        public static int room_avatar_style1 = 0x7f020003;
        public static int room_avatar_style2 = 0x7f020004;
        public static int wechat_payment_qr = 0x7f020005;

        private drawable() {}
    }

    public static final class raw {
        public static int notification_silence = 0x7f030000;
        public static int rent_alert_1 = 0x7f030001;
        public static int rent_alert_2 = 0x7f030002;
        public static int rent_alert_3 = 0x7f030003;
        public static int rent_alert_4 = 0x7f030004;
        public static int rent_alert_5 = 0x7f030005;
        public static int rent_alert_6 = 0x7f030006;

        private raw() {}
    }

    public static final class string {
        public static int app_name = 0x7f040000;

        private string() {}
    }

    public static final class style {
        public static int Theme_FangDongGuanJia = 0x7f050000;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f060000;

        private xml() {}
    }
}
