package com.obrovio.zxing;

public final class R {
    private R() {}

    public static final class array {
        public static final int country_codes = 2130903041;
        public static final int preferences_front_light_options = 2130903042;
        public static final int preferences_front_light_values = 2130903043;

        private array() {}
    }

    public static final class color {
        public static final int contents_text = 2131099711;
        public static final int encode_view = 2131099754;
        public static final int possible_result_points = 2131100315;
        public static final int result_minor_text = 2131100326;
        public static final int result_points = 2131100327;
        public static final int result_text = 2131100328;
        public static final int result_view = 2131100329;
        public static final int status_text = 2131100337;
        public static final int transparent = 2131100346;
        public static final int viewfinder_laser = 2131100347;
        public static final int viewfinder_mask = 2131100348;

        private color() {}
    }

    public static final class dimen {
        public static final int half_padding = 2131165348;
        public static final int standard_padding = 2131165919;

        private dimen() {}
    }

    public static final class drawable {
        public static final int launcher_icon = 2131230966;
        public static final int share_via_barcode = 2131231045;

        private drawable() {}
    }

    public static final class id {
        public static final int app_picker_list_item_icon = 2131296354;
        public static final int app_picker_list_item_label = 2131296355;
        public static final int barcode_image_view = 2131296364;
        public static final int bookmark_title = 2131296371;
        public static final int bookmark_url = 2131296372;
        public static final int contents_supplement_text_view = 2131296427;
        public static final int contents_text_view = 2131296428;
        public static final int decode = 2131296445;
        public static final int decode_failed = 2131296446;
        public static final int decode_succeeded = 2131296447;
        public static final int format_text_view = 2131296522;
        public static final int help_contents = 2131296538;
        public static final int history_detail = 2131296540;
        public static final int history_title = 2131296541;
        public static final int image_view = 2131296561;
        public static final int launch_product_query = 2131296576;
        public static final int menu_encode = 2131296632;
        public static final int menu_help = 2131296633;
        public static final int menu_history = 2131296634;
        public static final int menu_history_clear_text = 2131296635;
        public static final int menu_history_send = 2131296636;
        public static final int menu_settings = 2131296637;
        public static final int menu_share = 2131296638;
        public static final int meta_text_view = 2131296640;
        public static final int meta_text_view_label = 2131296641;
        public static final int page_number_view = 2131296710;
        public static final int preview_view = 2131296735;
        public static final int query_button = 2131296743;
        public static final int query_text_view = 2131296744;
        public static final int quit = 2131296745;
        public static final int restart_preview = 2131296753;
        public static final int result_button_view = 2131296754;
        public static final int result_list_view = 2131296755;
        public static final int result_view = 2131296756;
        public static final int return_scan_result = 2131296757;
        public static final int share_app_button = 2131296815;
        public static final int share_bookmark_button = 2131296816;
        public static final int share_clipboard_button = 2131296817;
        public static final int share_contact_button = 2131296818;
        public static final int share_text_view = 2131296819;
        public static final int snippet_view = 2131296836;
        public static final int status_view = 2131296862;
        public static final int time_text_view = 2131296928;
        public static final int type_text_view = 2131296950;
        public static final int viewfinder_view = 2131296968;

        private id() {}
    }

    public static final class layout {
        public static final int app_picker_list_item = 2131492902;
        public static final int bookmark_picker_list_item = 2131492905;
        public static final int capture = 2131492909;
        public static final int encode = 2131492936;
        public static final int help = 2131492947;
        public static final int history_list_item = 2131492948;
        public static final int search_book_contents = 2131493043;
        public static final int search_book_contents_header = 2131493044;
        public static final int search_book_contents_list_item = 2131493045;
        public static final int share = 2131493049;

        private layout() {}
    }

    public static final class menu {
        public static final int capture = 2131623937;
        public static final int encode = 2131623938;
        public static final int history = 2131623939;

        private menu() {}
    }

    public static final class raw {
        public static final int beep = 2131820544;

        private raw() {}
    }

    public static final class string {
        public static final int app_name = 2131886148;
        public static final int button_add_calendar = 2131886158;
        public static final int button_add_contact = 2131886159;
        public static final int button_book_search = 2131886160;
        public static final int button_cancel = 2131886161;
        public static final int button_custom_product_search = 2131886162;
        public static final int button_dial = 2131886163;
        public static final int button_email = 2131886164;
        public static final int button_get_directions = 2131886165;
        public static final int button_mms = 2131886166;
        public static final int button_ok = 2131886167;
        public static final int button_open_browser = 2131886168;
        public static final int button_product_search = 2131886169;
        public static final int button_search_book_contents = 2131886170;
        public static final int button_share_app = 2131886171;
        public static final int button_share_bookmark = 2131886172;
        public static final int button_share_by_email = 2131886173;
        public static final int button_share_by_sms = 2131886174;
        public static final int button_share_clipboard = 2131886175;
        public static final int button_share_contact = 2131886176;
        public static final int button_show_map = 2131886177;
        public static final int button_sms = 2131886178;
        public static final int button_web_search = 2131886179;
        public static final int button_wifi = 2131886180;
        public static final int contents_contact = 2131886211;
        public static final int contents_email = 2131886212;
        public static final int contents_location = 2131886213;
        public static final int contents_phone = 2131886214;
        public static final int contents_sms = 2131886215;
        public static final int contents_text = 2131886216;
        public static final int history_clear_one_history_text = 2131886253;
        public static final int history_clear_text = 2131886254;
        public static final int history_email_title = 2131886255;
        public static final int history_empty = 2131886256;
        public static final int history_empty_detail = 2131886257;
        public static final int history_send = 2131886258;
        public static final int menu_encode_mecard = 2131886302;
        public static final int menu_encode_vcard = 2131886303;
        public static final int menu_help = 2131886304;
        public static final int menu_history = 2131886305;
        public static final int menu_settings = 2131886307;
        public static final int menu_share = 2131886308;
        public static final int msg_bulk_mode_scanned = 2131886310;
        public static final int msg_camera_framework_bug = 2131886311;
        public static final int msg_default_format = 2131886315;
        public static final int msg_default_meta = 2131886316;
        public static final int msg_default_mms_subject = 2131886317;
        public static final int msg_default_status = 2131886318;
        public static final int msg_default_time = 2131886319;
        public static final int msg_default_type = 2131886320;
        public static final int msg_encode_contents_failed = 2131886322;
        public static final int msg_error = 2131886323;
        public static final int msg_google_books = 2131886326;
        public static final int msg_google_product = 2131886327;
        public static final int msg_intent_failed = 2131886328;
        public static final int msg_invalid_value = 2131886329;
        public static final int msg_redirect = 2131886330;
        public static final int msg_sbc_book_not_searchable = 2131886332;
        public static final int msg_sbc_failed = 2131886333;
        public static final int msg_sbc_no_page_returned = 2131886334;
        public static final int msg_sbc_page = 2131886335;
        public static final int msg_sbc_results = 2131886336;
        public static final int msg_sbc_searching_book = 2131886337;
        public static final int msg_sbc_snippet_unavailable = 2131886338;
        public static final int msg_share_explanation = 2131886339;
        public static final int msg_share_text = 2131886340;
        public static final int msg_sure = 2131886342;
        public static final int msg_unmount_usb = 2131886343;
        public static final int preferences_actions_title = 2131886434;
        public static final int preferences_auto_focus_title = 2131886435;
        public static final int preferences_auto_open_web_title = 2131886436;
        public static final int preferences_bulk_mode_summary = 2131886437;
        public static final int preferences_bulk_mode_title = 2131886438;
        public static final int preferences_copy_to_clipboard_title = 2131886439;
        public static final int preferences_custom_product_search_summary = 2131886440;
        public static final int preferences_custom_product_search_title = 2131886441;
        public static final int preferences_decode_1D_industrial_title = 2131886442;
        public static final int preferences_decode_1D_product_title = 2131886443;
        public static final int preferences_decode_Aztec_title = 2131886444;
        public static final int preferences_decode_Data_Matrix_title = 2131886445;
        public static final int preferences_decode_PDF417_title = 2131886446;
        public static final int preferences_decode_QR_title = 2131886447;
        public static final int preferences_device_bug_workarounds_title = 2131886448;
        public static final int preferences_disable_barcode_scene_mode_title = 2131886449;
        public static final int preferences_disable_continuous_focus_summary = 2131886450;
        public static final int preferences_disable_continuous_focus_title = 2131886451;
        public static final int preferences_disable_exposure_title = 2131886452;
        public static final int preferences_disable_metering_title = 2131886453;
        public static final int preferences_front_light_auto = 2131886454;
        public static final int preferences_front_light_off = 2131886455;
        public static final int preferences_front_light_on = 2131886456;
        public static final int preferences_front_light_summary = 2131886457;
        public static final int preferences_front_light_title = 2131886458;
        public static final int preferences_general_title = 2131886459;
        public static final int preferences_history_summary = 2131886460;
        public static final int preferences_history_title = 2131886461;
        public static final int preferences_invert_scan_summary = 2131886462;
        public static final int preferences_invert_scan_title = 2131886463;
        public static final int preferences_orientation_title = 2131886464;
        public static final int preferences_play_beep_title = 2131886465;
        public static final int preferences_remember_duplicates_summary = 2131886466;
        public static final int preferences_remember_duplicates_title = 2131886467;
        public static final int preferences_result_title = 2131886468;
        public static final int preferences_scanning_title = 2131886469;
        public static final int preferences_search_country = 2131886470;
        public static final int preferences_supplemental_summary = 2131886471;
        public static final int preferences_supplemental_title = 2131886472;
        public static final int preferences_vibrate_title = 2131886473;
        public static final int result_address_book = 2131886478;
        public static final int result_calendar = 2131886479;
        public static final int result_email_address = 2131886480;
        public static final int result_geo = 2131886481;
        public static final int result_isbn = 2131886482;
        public static final int result_product = 2131886483;
        public static final int result_sms = 2131886484;
        public static final int result_tel = 2131886485;
        public static final int result_text = 2131886486;
        public static final int result_uri = 2131886487;
        public static final int result_wifi = 2131886488;
        public static final int sbc_name = 2131886489;
        public static final int wifi_changing_network = 2131886508;

        private string() {}
    }

    public static final class style {
        public static final int ResultButton = 2131951991;
        public static final int ShareButton = 2131952066;

        private style() {}
    }

    public static final class xml {
        public static final int preferences = 2132082691;

        private xml() {}
    }
}
