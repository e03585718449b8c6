package com.elvitor.softphone;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int brand_logo = 0x7f040000;
        public static int brand_mark = 0x7f040001;
        public static int ic_arrow_back = 0x7f040017;
        public static int ic_backspace = 0x7f040018;
        public static int ic_book = 0x7f040019;
        public static int ic_call = 0x7f04001a;
        public static int ic_call_end = 0x7f04001b;
        public static int ic_check = 0x7f04001c;
        public static int ic_hold = 0x7f04001d;
        public static int ic_launcher_foreground = 0x7f04001e;
        public static int ic_mail = 0x7f04001f;
        public static int ic_mic = 0x7f040020;
        public static int ic_mic_off = 0x7f040021;
        public static int ic_record = 0x7f040022;
        public static int ic_settings = 0x7f040023;
        public static int ic_transfer = 0x7f040024;
        public static int ic_volume = 0x7f040025;
        public static int ic_volume_off = 0x7f040026;
        public static int splash_blank = 0x7f040033;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class color {
        private color() {}
        public static int brand_blue = 0x7f020002;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0a0000;
        public static int google_app_id = 0x7f0a0016;
        public static int google_storage_bucket = 0x7f0a0017;
        public static int gcm_defaultSenderId = 0x7f0a0014;
        public static int google_api_key = 0x7f0a0015;
        public static int project_id = 0x7f0a0018;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0b0000;
    }
}
