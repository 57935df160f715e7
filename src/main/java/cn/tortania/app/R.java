package cn.tortania.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int launcher_background = 0x7f020004;
        public static int widget_accent = 0x7f020009;
        public static int widget_background = 0x7f02000a;
        public static int widget_button = 0x7f02000b;
        public static int widget_muted = 0x7f02000c;
        public static int widget_text = 0x7f02000d;

        private color() {
        }
    }

    public static final class drawable {
        public static int guide_add = 0x7f040000;
        public static int guide_backup = 0x7f040001;
        public static int guide_screen = 0x7f040002;
        public static int guide_share = 0x7f040003;
        public static int ic_app_mark = 0x7f040004;
        public static int ic_back = 0x7f040005;
        public static int ic_box = 0x7f040006;
        public static int ic_copy = 0x7f04000d;
        public static int ic_delete = 0x7f04000e;
        public static int ic_edit = 0x7f04000f;
        public static int ic_ellipsis = 0x7f040007;
        public static int ic_identity = 0x7f040010;
        public static int ic_launcher_foreground = 0x7f040011;
        public static int ic_launcher_monochrome = 0x7f040012;
        public static int ic_link = 0x7f040013;
        public static int ic_more = 0x7f040014;
        public static int ic_parcel = 0x7f040015;
        public static int ic_photo = 0x7f040016;
        public static int ic_qr = 0x7f040017;
        public static int ic_query = 0x7f04001a;
        public static int ic_settings = 0x7f040018;
        public static int ic_station = 0x7f040019;
        public static int scan_button = 0x7f040027;
        public static int widget_add_icon = 0x7f040028;
        public static int widget_background = 0x7f040029;
        public static int widget_background_dark = 0x7f04002a;
        public static int widget_background_light = 0x7f04002b;
        public static int widget_button = 0x7f04002c;
        public static int widget_button_dark = 0x7f04002d;
        public static int widget_button_light = 0x7f04002e;
        public static int widget_check = 0x7f04002f;
        public static int widget_refresh_icon = 0x7f040030;

        private drawable() {
        }
    }

    public static final class id {
        public static int scan_album = 0x7f050045;
        public static int scan_close = 0x7f050046;
        public static int scan_footer = 0x7f050047;
        public static int scan_header = 0x7f050048;
        public static int scan_hint = 0x7f050049;
        public static int scan_title = 0x7f05004a;
        public static int widget_add = 0x7f050060;
        public static int widget_cainiao = 0x7f050061;
        public static int widget_check_first = 0x7f050062;
        public static int widget_check_second = 0x7f050063;
        public static int widget_check_third = 0x7f050064;
        public static int widget_content_first = 0x7f050065;
        public static int widget_content_second = 0x7f050066;
        public static int widget_content_third = 0x7f050067;
        public static int widget_counts = 0x7f050068;
        public static int widget_detail_first = 0x7f050069;
        public static int widget_detail_second = 0x7f05006a;
        public static int widget_detail_third = 0x7f05006b;
        public static int widget_first = 0x7f05006c;
        public static int widget_header = 0x7f05006d;
        public static int widget_icon_add = 0x7f05006e;
        public static int widget_identity = 0x7f05006f;
        public static int widget_label_add = 0x7f050070;
        public static int widget_label_cainiao = 0x7f050071;
        public static int widget_label_identity = 0x7f050072;
        public static int widget_label_pinduoduo = 0x7f050073;
        public static int widget_pinduoduo = 0x7f050074;
        public static int widget_refresh = 0x7f050075;
        public static int widget_root = 0x7f050076;
        public static int widget_row_first = 0x7f050077;
        public static int widget_row_second = 0x7f050078;
        public static int widget_row_third = 0x7f050079;
        public static int widget_second = 0x7f05007a;
        public static int widget_settings = 0x7f05007b;
        public static int widget_shortcuts = 0x7f05007c;
        public static int widget_third = 0x7f05007d;
        public static int widget_title = 0x7f05007e;
        public static int zxing_barcode_scanner = 0x7f050081;

        private id() {
        }
    }

    public static final class layout {
        public static int pocket_widget = 0x7f070009;
        public static int station_scanner = 0x7f07000a;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int scan_album = 0x7f0a0057;
        public static int scan_back = 0x7f0a0058;
        public static int scan_hint = 0x7f0a0059;
        public static int scan_title = 0x7f0a005a;
        public static int screen_text_description = 0x7f0a005b;
        public static int screen_text_title = 0x7f0a005c;
        public static int widget_add = 0x7f0a0067;
        public static int widget_cainiao = 0x7f0a0068;
        public static int widget_complete = 0x7f0a0069;
        public static int widget_description = 0x7f0a006a;
        public static int widget_empty = 0x7f0a006b;
        public static int widget_empty_counts = 0x7f0a006c;
        public static int widget_label_add = 0x7f0a006d;
        public static int widget_label_cainiao = 0x7f0a006e;
        public static int widget_label_identity = 0x7f0a006f;
        public static int widget_label_pinduoduo = 0x7f0a0070;
        public static int widget_pinduoduo = 0x7f0a0071;
        public static int widget_refresh_label = 0x7f0a0072;
        public static int widget_settings = 0x7f0a0073;
        public static int widget_taobao = 0x7f0a0074;
        public static int widget_title = 0x7f0a0075;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f0b0000;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0d0000;
        public static int pocket_widget_info = 0x7f0d0001;
        public static int screen_text_service = 0x7f0d0002;
        public static int station_photo_paths = 0x7f0d0003;

        private xml() {
        }
    }
}
