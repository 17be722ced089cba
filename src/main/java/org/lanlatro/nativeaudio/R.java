package org.lanlatro.nativeaudio;

public final class R {
    private R() {}

    public static final class color {
        public static int color_primary = 0x7f020008;
        public static int color_primary_dark = 0x7f020009;
        private color() {}
    }

    public static final class drawable {
        public static int ic_forward_15 = 0x7f040006;
        public static int ic_notification_icon = 0x7f040007;
        public static int ic_replay_15 = 0x7f040008;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f090001;
        public static int download_channel_name = 0x7f09000b;
        public static int launcher_name = 0x7f090029;
        public static int media_notification_channel_name = 0x7f090030;
        public static int media_seek_back_15 = 0x7f090031;
        public static int media_seek_forward_15 = 0x7f090032;
        public static int start_url = 0x7f090033;
        public static int trusted_host = 0x7f090035;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0a0000;
        private style() {}
    }

    public static final class xml {
        public static int apk_file_paths = 0x7f0c0000;
        public static int backup_rules = 0x7f0c0001;
        public static int data_extraction_rules = 0x7f0c0002;
        private xml() {}
    }
}
