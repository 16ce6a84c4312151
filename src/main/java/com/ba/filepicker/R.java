package com.ba.filepicker;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int ba_fp_btn_cancel = 2131034141;
        public static final int ba_fp_btn_ok = 2131034142;
        public static final int ba_fp_checkbox_checked = 2131034143;
        public static final int ba_fp_checkbox_unchecked = 2131034144;
        public static final int ba_fp_status_bar = 2131034145;
        public static final int ba_fp_theme_color = 2131034146;

        private color() {
        }
    }

    public static final class dimen {
        public static final int album_item_height = 2131099727;
        public static final int media_grid_size = 2131099849;
        public static final int media_grid_spacing = 2131099850;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int ba_bg_bottom_line_gray = 2131165282;
        public static final int ba_filepicker_arrow_drop_down = 2131165283;
        public static final int ba_filepicker_checked = 2131165284;
        public static final int ba_filepicker_sort = 2131165285;
        public static final int ba_filepicker_unchecked = 2131165286;
        public static final int ba_fp_arrow_right = 2131165287;
        public static final int ba_fp_dialog_close = 2131165288;
        public static final int ba_fp_dialog_ok = 2131165289;
        public static final int ba_fp_gif = 2131165290;

        private drawable() {
        }
    }

    public static final class id {
        public static final int app_bar_layout = 2131230820;
        public static final int breadcrumbs_view = 2131230840;
        public static final int browser_ok = 2131230841;
        public static final int browser_select_count = 2131230842;
        public static final int browser_sort = 2131230843;
        public static final int btn_bread = 2131230845;
        public static final int cancelBtn = 2131230856;
        public static final int checkbox_item_file_list = 2131230875;
        public static final int coordinator_layout = 2131230897;
        public static final int dialogLayout = 2131230965;
        public static final int imb_bread = 2131231051;
        public static final int imb_select_sdcard = 2131231052;
        public static final int iv_item_file_select_left = 2131231064;
        public static final int iv_item_file_select_right = 2131231065;
        public static final int okBtn = 2131231177;
        public static final int progressBar = 2131231202;
        public static final int rcv_file_list = 2131231214;
        public static final int rcv_file_list_scan = 2131231215;
        public static final int rcv_pop_select_sdcard = 2131231216;
        public static final int recyclerView = 2131231218;
        public static final int rootLayout = 2131231230;
        public static final int searchView = 2131231246;
        public static final int tabl_select_file_scan = 2131231322;
        public static final int textView = 2131231347;
        public static final int title = 2131231362;
        public static final int toolbar = 2131231366;
        public static final int tv_item_file_list = 2131231389;
        public static final int tv_item_file_list_desc = 2131231390;
        public static final int tv_item_select_sdcard = 2131231391;
        public static final int vp_select_file_scan = 2131231419;

        private id() {
        }
    }

    public static final class layout {
        public static final int ba_fp_activity_select_file = 2131427365;
        public static final int ba_fp_activity_select_file_by_scan = 2131427366;
        public static final int ba_fp_bread_item = 2131427367;
        public static final int ba_fp_dialog_selected = 2131427368;
        public static final int ba_fp_empty_list = 2131427369;
        public static final int ba_fp_fragment_file_type_list = 2131427370;
        public static final int ba_fp_item_file_list = 2131427371;
        public static final int ba_fp_item_select_sdcard = 2131427372;
        public static final int ba_fp_loading_layout = 2131427373;
        public static final int ba_fp_pop_select_sdcard = 2131427374;

        private layout() {
        }
    }

    public static final class menu {
        public static final int browse_menu = 2131492864;

        private menu() {
        }
    }

    public static final class mipmap {
        public static final int apk = 2131558400;
        public static final int attachment = 2131558401;
        public static final int avi = 2131558402;
        public static final int delete = 2131558412;
        public static final int doc = 2131558413;
        public static final int documents = 2131558414;
        public static final int empty = 2131558415;
        public static final int exe = 2131558416;
        public static final int flv = 2131558417;
        public static final int folder = 2131558418;
        public static final int gif = 2131558419;
        public static final int jpg = 2131558424;
        public static final int more = 2131558425;
        public static final int movie = 2131558426;
        public static final int mp3 = 2131558427;
        public static final int password = 2131558428;
        public static final int pdf = 2131558429;
        public static final int png = 2131558430;
        public static final int png_holder = 2131558431;
        public static final int ppt = 2131558432;
        public static final int right = 2131558433;
        public static final int right_arrow = 2131558434;
        public static final int wav = 2131558435;
        public static final int xls = 2131558436;
        public static final int zip = 2131558437;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int app_name = 2131689499;
        public static final int file_desc = 2131689861;

        private string() {
        }
    }

    public static final class style {
        public static final int AppTheme_AppBarOverlay = 2131755018;
        public static final int AppTheme_PopupOverlay = 2131755019;
        public static final int FilePickerTheme = 2131755252;
        public static final int OverflowButtonStyle = 2131755272;

        private style() {
        }
    }

    public static final class xml {
        public static final int provider_paths = 2131886082;

        private xml() {
        }
    }
}
