package br.com.cynono.equipmenttest;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int app_icon_brand = 0x7f040000;
        public static int app_icon_brand_v2 = 0x7f040001;
    }

    public static final class string {
        private string() {
        }

        public static int button_settings_explanation = 0x7f080001;
        public static int device_admin_description = 0x7f080009;
        public static int shortcut_camera_long = 0x7f08000a;
        public static int shortcut_camera_short = 0x7f08000b;
        public static int shortcut_kiosk_long = 0x7f08000c;
        public static int shortcut_kiosk_short = 0x7f08000d;
        public static int shortcut_scan_long = 0x7f08000e;
        public static int shortcut_scan_short = 0x7f08000f;
        public static int shortcut_search_long = 0x7f080010;
        public static int shortcut_search_short = 0x7f080011;
        public static int shortcut_settings_long = 0x7f080012;
        public static int shortcut_settings_short = 0x7f080013;
        public static int volume_down_label = 0x7f080015;
        public static int volume_up_label = 0x7f080016;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 0x7f090000;
    }

    public static final class xml {
        private xml() {
        }

        public static int data_extraction_rules = 0x7f0b0000;
        public static int device_admin_receiver = 0x7f0b0001;
        public static int network_security_config = 0x7f0b0002;
        public static int shortcuts = 0x7f0b0003;
    }
}
