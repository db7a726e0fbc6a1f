package com.lanbenix.bookscan;

public final class R {
    private R() {
    }

    public static final class color {
        public static int background = 2131034141;
        public static int black = 2131034146;
        public static int on_primary = 2131034876;
        public static int on_surface = 2131034877;
        public static int on_surface_variant = 2131034878;
        public static int primary = 2131034879;
        public static int primary_dark = 2131034880;
        public static int primary_light = 2131034883;
        public static int purple_200 = 2131034890;
        public static int purple_500 = 2131034891;
        public static int purple_700 = 2131034892;
        public static int secondary = 2131034895;
        public static int source_gutenberg = 2131034900;
        public static int source_other = 2131034901;
        public static int surface = 2131034902;
        public static int teal_200 = 2131034909;
        public static int teal_700 = 2131034910;
        public static int white = 2131034913;

        private color() {
        }
    }

    public static final class dimen {
        public static int card_margin = 2131099730;
        public static int content_padding = 2131099742;
        public static int dialog_padding = 2131099792;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int bg_icon_button = 2131165305;
        public static int favicon_bookshop = 2131165338;
        public static int favicon_gutenberg = 2131165339;
        public static int favicon_waterstones = 2131165340;
        public static int favicon_wikipedia = 2131165341;
        public static int favicon_worldofbooks = 2131165342;
        public static int flag_de = 2131165343;
        public static int flag_es = 2131165344;
        public static int flag_fr = 2131165345;
        public static int flag_gb = 2131165346;
        public static int ic_arrow_back = 2131165349;
        public static int ic_book = 2131165351;
        public static int ic_close = 2131165360;
        public static int ic_content_copy = 2131165361;
        public static int ic_delete = 2131165362;
        public static int ic_import = 2131165363;
        public static int ic_launcher_foreground = 2131165365;
        public static int ic_share = 2131165374;
        public static int ic_shutter = 2131165375;

        private drawable() {
        }
    }

    public static final class id {
        public static int action_addBooksFragment_to_liveScanFragment = 2131230771;
        public static int action_bookListFragment_to_addBooksFragment = 2131230779;
        public static int action_bookListFragment_to_bookInfoFragment = 2131230780;
        public static int action_copy = 2131230783;
        public static int action_delete = 2131230784;
        public static int action_export_all = 2131230786;
        public static int action_export_csv = 2131230787;
        public static int action_import_csv = 2131230789;
        public static int action_mainFragment_to_bookListFragment = 2131230790;
        public static int addBooksFragment = 2131230800;
        public static int bookInfoFragment = 2131230826;
        public static int bookListFragment = 2131230827;
        public static int btn_add = 2131230833;
        public static int btn_bookshop = 2131230834;
        public static int btn_cancel = 2131230835;
        public static int btn_capture = 2131230836;
        public static int btn_download_pack = 2131230837;
        public static int btn_gutenberg = 2131230838;
        public static int btn_live_scan = 2131230839;
        public static int btn_open_maps = 2131230840;
        public static int btn_scan_photos = 2131230841;
        public static int btn_search = 2131230842;
        public static int btn_waterstones = 2131230843;
        public static int btn_wikipedia = 2131230844;
        public static int btn_worldofbooks = 2131230845;
        public static int et_search = 2131230930;
        public static int fab = 2131230934;
        public static int frame_preview = 2131230953;
        public static int group_location = 2131230962;
        public static int iv_book_icon = 2131230988;
        public static int iv_flag = 2131230989;
        public static int iv_preview = 2131230990;
        public static int iv_source_icon = 2131230991;
        public static int label_year = 2131230994;
        public static int layout_download_progress = 2131230997;
        public static int layout_features = 2131230998;
        public static int liveScanFragment = 2131231008;
        public static int mainFragment = 2131231012;
        public static int nav_graph = 2131231073;
        public static int nav_host_fragment = 2131231074;
        public static int overlay_view = 2131231113;
        public static int preview_view = 2131231132;
        public static int progress_download = 2131231134;
        public static int progress_scan = 2131231136;
        public static int progress_search = 2131231137;
        public static int recycler_results = 2131231141;
        public static int recycler_view = 2131231142;
        public static int scan_panel = 2131231156;
        public static int spinner_language = 2131231195;
        public static int thumbnail_card = 2131231247;
        public static int thumbnail_image = 2131231248;
        public static int toolbar = 2131231254;
        public static int tv_added_at = 2131231269;
        public static int tv_author = 2131231270;
        public static int tv_book_count = 2131231271;
        public static int tv_coords = 2131231272;
        public static int tv_download_label = 2131231273;
        public static int tv_download_percent = 2131231274;
        public static int tv_empty = 2131231275;
        public static int tv_isbn = 2131231276;
        public static int tv_language_name = 2131231277;
        public static int tv_list_name = 2131231278;
        public static int tv_no_results = 2131231279;
        public static int tv_pack_status = 2131231280;
        public static int tv_status = 2131231281;
        public static int tv_title = 2131231282;
        public static int tv_year = 2131231283;
        public static int v_scan_line = 2131231289;
        public static int view_source_bar = 2131231292;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int dialog_scan_progress = 2131427373;
        public static int fragment_add_books = 2131427374;
        public static int fragment_book_info = 2131427375;
        public static int fragment_book_list = 2131427376;
        public static int fragment_live_scan = 2131427377;
        public static int fragment_main = 2131427378;
        public static int item_book = 2131427381;
        public static int item_book_list = 2131427382;
        public static int item_language_spinner = 2131427383;
        public static int item_search_result = 2131427384;

        private layout() {
        }
    }

    public static final class menu {
        public static int cab_selection = 2131558400;
        public static int menu_main = 2131558401;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class navigation {
        public static int nav_graph = 2131689472;

        private navigation() {
        }
    }

    public static final class string {
        public static int add_books = 2131820571;
        public static int app_name = 2131820573;
        public static int back = 2131820575;
        public static int book_lists = 2131820576;
        public static int buy_on_bookshop = 2131820583;
        public static int buy_on_waterstones = 2131820584;
        public static int buy_on_worldofbooks = 2131820585;
        public static int cancel = 2131820593;
        public static int capture = 2131820594;
        public static int copy = 2131820617;
        public static int copy_list = 2131820618;
        public static int copy_of = 2131820619;
        public static int delete = 2131820620;
        public static int delete_books_confirm_multiple = 2131820621;
        public static int delete_books_confirm_single = 2131820622;
        public static int delete_list_confirm = 2131820623;
        public static int delete_lists_confirm_multiple = 2131820624;
        public static int delete_lists_confirm_single = 2131820625;
        public static int downloading_language_pack = 2131820627;
        public static int exists_label = 2131820630;
        public static int export_all_csv = 2131820631;
        public static int export_csv = 2131820632;
        public static int import_complete = 2131820638;
        public static int import_csv = 2131820639;
        public static int import_failed = 2131820640;
        public static int import_invalid_format = 2131820641;
        public static int installing_language_pack = 2131820642;
        public static int items_copied_multiple = 2131820644;
        public static int items_copied_single = 2131820645;
        public static int items_selected_multiple = 2131820646;
        public static int items_selected_single = 2131820647;
        public static int language_pack_ready = 2131820648;
        public static int list_name_hint = 2131820649;
        public static int live_scan = 2131820650;
        public static int new_list = 2131820753;
        public static int no_books_yet = 2131820754;
        public static int no_lists_yet = 2131820755;
        public static int nothing_to_export = 2131820756;
        public static int open_in_maps = 2131820757;
        public static int read_on_gutenberg = 2131820763;
        public static int scan_photos = 2131820764;
        public static int scan_stage_decoding = 2131820765;
        public static int scan_stage_encoding = 2131820766;
        public static int scan_stage_matching = 2131820767;
        public static int scan_stage_vision = 2131820768;
        public static int scanning_image = 2131820769;
        public static int scanning_video = 2131820770;
        public static int search_books = 2131820771;
        public static int wikipedia = 2131820779;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_BookScan = 2131886625;
        public static int Theme_BookScan_FullScreen = 2131886626;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int backup_rules_legacy = 2132017153;
        public static int file_paths = 2132017154;

        private xml() {
        }
    }

}
