package com.belroto.meb;

public final class R {

    public static final class raw {
        public static final int gtm_analytics = 0x7f060000;
    }

    public static final class string {
        public static final int account_access_text = 0x7f070070;
        public static final int addbooktoshelf_text = 0x7f070071;
        public static final int addreview_text = 0x7f070072;
        public static final int addwishlist_text = 0x7f070073;
        public static final int afc_cmd_advanced_selection_all = 0x7f07001f;
        public static final int afc_cmd_advanced_selection_invert = 0x7f070020;

        public static final int afc_cmd_advanced_selection_none = 0x7f070021;

        public static final int afc_cmd_clear = 0x7f070022;



        public static final int afc_cmd_grid_view = 0x7f070023;



        public static final int afc_cmd_home = 0x7f070024;



        public static final int afc_cmd_list_view = 0x7f070025;



        public static final int afc_cmd_new_folder = 0x7f070026;



        public static final int afc_cmd_reload = 0x7f070027;



        public static final int afc_cmd_remove_from_list = 0x7f070028;



        public static final int afc_cmd_select_all_files = 0x7f070029;



        public static final int afc_cmd_select_all_folders = 0x7f07002a;



        public static final int afc_cmd_sort = 0x7f07002b;



        public static final int afc_ellipsize = 0x7f07002c;



        public static final int afc_file = 0x7f07002d;



        public static final int afc_folder = 0x7f07002e;



        public static final int afc_hint_double_tap_to_select_file = 0x7f07002f;



        public static final int afc_hint_folder_name = 0x7f070030;



        public static final int afc_hint_save_as_filename = 0x7f070031;



        public static final int afc_lib_name = 0x7f0700ea;
        public static final int afc_msg_app_cant_choose_folder = 0x7f0700eb;
        public static final int afc_msg_app_cant_create_folder = 0x7f0700ec;



        public static final int afc_msg_app_doesnot_have_permission_to_create_files = 0x7f070032;



        public static final int afc_msg_app_doesnot_have_permission_to_delete_files = 0x7f070033;



        public static final int afc_msg_cancelled = 0x7f070034;



        public static final int afc_msg_cannot_connect_to_file_provider_service = 0x7f070035;



        public static final int afc_msg_done = 0x7f070036;



        public static final int afc_msg_empty = 0x7f070037;



        public static final int afc_msg_filename_is_empty = 0x7f070038;



        public static final int afc_msg_loading = 0x7f070039;



        public static final int afc_pkey_display_last_location = 0x7f0700ed;
        public static final int afc_pkey_display_remember_last_location = 0x7f0700ee;
        public static final int afc_pkey_display_show_time_for_old_days = 0x7f0700ef;
        public static final int afc_pkey_display_show_time_for_old_days_this_year = 0x7f0700f0;
        public static final int afc_pkey_display_sort_ascending = 0x7f0700f1;
        public static final int afc_pkey_display_sort_type = 0x7f0700f2;
        public static final int afc_pkey_display_view_type = 0x7f0700f3;



        public static final int afc_pmsg_cannot_access_dir = 0x7f07003a;



        public static final int afc_pmsg_cannot_create_folder = 0x7f07003b;



        public static final int afc_pmsg_cannot_delete_file = 0x7f07003c;



        public static final int afc_pmsg_confirm_delete_file = 0x7f07003d;



        public static final int afc_pmsg_confirm_replace_file = 0x7f07003e;



        public static final int afc_pmsg_deleting_file = 0x7f07003f;




        public static final int afc_pmsg_file_has_been_deleted = 0x7f070040;



        public static final int afc_pmsg_filename_is_directory = 0x7f070041;



        public static final int afc_pmsg_filename_is_invalid = 0x7f070042;



        public static final int afc_pmsg_max_file_count_allowed = 0x7f070043;



        public static final int afc_pmsg_unknown_error = 0x7f070044;



        public static final int afc_pmsg_xxx_items = 0x7f070045;



        public static final int afc_root = 0x7f070046;

        public static final int afc_title_advanced_selection = 0x7f070047;
        public static final int afc_title_alert = 0x7f070048;


        public static final int afc_title_choose_directories = 0x7f070049;
        public static final int afc_title_choose_files = 0x7f07004a;
        public static final int afc_title_choose_files_and_directories = 0x7f07004b;

        public static final int afc_title_confirmation = 0x7f07004c;
        public static final int afc_title_date = 0x7f07004d;


        public static final int afc_title_error = 0x7f07004e;
        public static final int afc_title_history = 0x7f07004f;

        public static final int afc_title_info = 0x7f070050;
        public static final int afc_title_name = 0x7f070051;

        public static final int afc_title_save_as = 0x7f070052;
        public static final int afc_title_size = 0x7f070053;
        public static final int afc_title_sort_by = 0x7f070054;
        public static final int afc_yesterday = 0x7f070055;
        public static final int alignment_dialog_text = 0x7f070074;
        public static final int alignment_text = 0x7f070075;
        public static final int all_series_tab_label = 0x7f070076;
        public static final int amount_text = 0x7f070077;
        public static final int author_text = 0x7f070078;
        public static final int back_text = 0x7f070079;
        public static final int bath_text = 0x7f07007a;
        public static final int bestseller_tab_label = 0x7f07007b;
        public static final int book_category_text = 0x7f07007c;
        public static final int bookmark_text = 0x7f07007d;
        public static final int bookmarkthispage = 0x7f07007e;
        public static final int bought_text = 0x7f07007f;
        public static final int buffetplan_text = 0x7f070080;
        public static final int bundle_alreadyused = 0x7f070081;
        public static final int buy_full_version_text = 0x7f070082;
        public static final int buy_text = 0x7f070083;
        public static final int buybook_text = 0x7f070084;
        public static final int cancel = 0x7f0700f9;
        public static final int categories_tab_label = 0x7f070085;
        public static final int categoriessection_tablabel = 0x7f070086;
        public static final int close_this_window_text = 0x7f070087;
        public static final int code_notfound = 0x7f070088;
        public static final int code_used = 0x7f070089;
        public static final int com_facebook_choose_friends = 0x7f070056;
        public static final int com_facebook_dialogloginactivity_ok_button = 0x7f070057;
        public static final int com_facebook_image_download_unknown_error = 0x7f070058;
        public static final int com_facebook_internet_permission_error_message = 0x7f070059;
        public static final int com_facebook_internet_permission_error_title = 0x7f07005a;
        public static final int com_facebook_like_button_liked = 0x7f0700fb;
        public static final int com_facebook_like_button_not_liked = 0x7f0700fc;
        public static final int com_facebook_loading = 0x7f07005b;
        public static final int com_facebook_loginview_cancel_action = 0x7f07005c;
        public static final int com_facebook_loginview_log_in_button = 0x7f07005d;
        public static final int com_facebook_loginview_log_out_action = 0x7f07005e;
        public static final int com_facebook_loginview_log_out_button = 0x7f07005f;
        public static final int com_facebook_loginview_logged_in_as = 0x7f070060;
        public static final int com_facebook_loginview_logged_in_using_facebook = 0x7f070061;
        public static final int com_facebook_logo_content_description = 0x7f070062;
        public static final int com_facebook_nearby = 0x7f070063;
        public static final int com_facebook_picker_done_button_text = 0x7f070064;
        public static final int com_facebook_placepicker_subtitle_catetory_only_format = 0x7f070065;
        public static final int com_facebook_placepicker_subtitle_format = 0x7f070066;
        public static final int com_facebook_placepicker_subtitle_were_here_only_format = 0x7f070067;
        public static final int com_facebook_requesterror_password_changed = 0x7f070068;
        public static final int com_facebook_requesterror_permissions = 0x7f070069;
        public static final int com_facebook_requesterror_reconnect = 0x7f07006a;
        public static final int com_facebook_requesterror_relogin = 0x7f07006b;
        public static final int com_facebook_requesterror_web_login = 0x7f07006c;
        public static final int com_facebook_tooltip_default = 0x7f0700fd;
        public static final int com_facebook_usersettingsfragment_log_in_button = 0x7f07006d;
        public static final int com_facebook_usersettingsfragment_logged_in = 0x7f07006e;
        public static final int com_facebook_usersettingsfragment_not_logged_in = 0x7f07006f;
        public static final int common_android_wear_notification_needs_update_text = 0x7f070000;
        public static final int common_android_wear_update_text = 0x7f070001;
        public static final int common_android_wear_update_title = 0x7f070002;
        public static final int common_google_play_services_enable_button = 0x7f070003;
        public static final int common_google_play_services_enable_text = 0x7f070004;
        public static final int common_google_play_services_enable_title = 0x7f070005;
        public static final int common_google_play_services_error_notification_requested_by_msg = 0x7f070006;
        public static final int common_google_play_services_install_button = 0x7f070007;
        public static final int common_google_play_services_install_text_phone = 0x7f070008;
        public static final int common_google_play_services_install_text_tablet = 0x7f070009;
        public static final int common_google_play_services_install_title = 0x7f07000a;
        public static final int common_google_play_services_invalid_account_text = 0x7f07000b;
        public static final int common_google_play_services_invalid_account_title = 0x7f07000c;
        public static final int common_google_play_services_needs_enabling_title = 0x7f07000d;
        public static final int common_google_play_services_network_error_text = 0x7f07000e;
        public static final int common_google_play_services_network_error_title = 0x7f07000f;
        public static final int common_google_play_services_notification_needs_installation_title = 0x7f070010;
        public static final int common_google_play_services_notification_needs_update_title = 0x7f070011;
        public static final int common_google_play_services_notification_ticker = 0x7f070012;
        public static final int common_google_play_services_sign_in_failed_text = 0x7f070013;
        public static final int common_google_play_services_sign_in_failed_title = 0x7f070014;
        public static final int common_google_play_services_unknown_issue = 0x7f070015;
        public static final int common_google_play_services_unsupported_text = 0x7f070016;
        public static final int common_google_play_services_unsupported_title = 0x7f070017;
        public static final int common_google_play_services_update_button = 0x7f070018;
        public static final int common_google_play_services_update_text = 0x7f070019;
        public static final int common_google_play_services_update_title = 0x7f07001a;
        public static final int common_open_on_phone = 0x7f07001b;
        public static final int common_signin_button_text = 0x7f07001c;
        public static final int common_signin_button_text_long = 0x7f07001d;
        public static final int commono_google_play_services_api_unavailable_text = 0x7f07001e;
        public static final int completed_series_tab_label = 0x7f07008a;
        public static final int contact_tab_label = 0x7f07008b;
        public static final int continue_series_tab_label = 0x7f07008c;
        public static final int cover_price_text = 0x7f07008d;
        public static final int create_user_text = 0x7f07008e;
        public static final int deletebook_text = 0x7f07008f;
        public static final int details_text = 0x7f070090;
        public static final int devicelimit_alert = 0x7f070091;
        public static final int devicelogin_button = 0x7f070092;
        public static final int devicelogin_text = 0x7f070093;
        public static final int dialog_cancel = 0x7f070094;
        public static final int dialog_close = 0x7f070095;
        public static final int dialog_confirm = 0x7f070096;
        public static final int dialog_continue = 0x7f070097;
        public static final int dialog_downloadmebeink_text = 0x7f070098;
        public static final int dialog_downloadmebeink_title = 0x7f070106;
        public static final int dialog_entercode = 0x7f070099;
        public static final int dialog_filterbook_text_book = 0x7f07009a;
        public static final int dialog_filterbook_text_magazine = 0x7f07009b;
        public static final int dialog_filterbook_text_sample = 0x7f07009c;
        public static final int dialog_filterbook_text_show_all = 0x7f07009d;
        public static final int dialog_install = 0x7f07009e;
        public static final int dialog_mobile_netwotk_warning_continue = 0x7f07009f;
        public static final int dialog_mobile_netwotk_warning_no_remind = 0x7f0700a0;
        public static final int dialog_msg_select_subscription_package = 0x7f0700a1;
        public static final int dialog_ok = 0x7f0700a2;
        public static final int already_registered = 0x7f0700f4;
        public static final int app_id = 0x7f0700f5;
        public static final int app_name = 0x7f0700f6;
        public static final int archive_empty = 0x7f0700f7;
        public static final int banner = 0x7f0700f8;
        public static final int change_passcode = 0x7f0700fa;
        public static final int crash_dialog_comment_prompt = 0x7f0700fe;
        public static final int crash_dialog_ok_toast = 0x7f0700ff;
        public static final int crash_dialog_text = 0x7f070100;
        public static final int crash_dialog_title = 0x7f070101;
        public static final int crash_notif_text = 0x7f070102;
        public static final int crash_notif_ticker_text = 0x7f070103;
        public static final int crash_notif_title = 0x7f070104;
        public static final int crash_toast_text = 0x7f070105;
        public static final int dialog_request_subscribe = 0x7f0700a3;
        public static final int dialog_subscribe = 0x7f0700a4;
        public static final int dialog_title_select_subscription_package = 0x7f0700a5;
        public static final int disable_passcode = 0x7f070107;
        public static final int elibraryplan_text = 0x7f0700a6;
        public static final int empty_string = 0x7f070108;
        public static final int enable_passcode = 0x7f070109;
        public static final int end_of_book_drawer_hint = 0x7f0700a7;
        public static final int enter_old_passcode = 0x7f07010a;
        public static final int enter_passcode = 0x7f07010b;
        public static final int enter_password = 0x7f07010c;
        public static final int entercode_text = 0x7f0700a8;
        public static final int enterwithoutlogin_text = 0x7f0700a9;
        public static final int error_config = 0x7f07010d;
        public static final int feature_tab_label = 0x7f0700aa;
        public static final int file_size_text = 0x7f0700ab;
        public static final int file_type_text = 0x7f0700ac;
        public static final int follow_tablabel = 0x7f0700ad;
        public static final int font_text = 0x7f0700ae;
        public static final int forgotbutton_text = 0x7f0700af;
        public static final int free_tab_label = 0x7f0700b0;
        public static final int gcm_deleted = 0x7f07010e;
        public static final int gcm_error = 0x7f07010f;
        public static final int gcm_message = 0x7f070110;
        public static final int gcm_recoverable_error = 0x7f070111;
        public static final int gcm_registered = 0x7f070112;
        public static final int gcm_unregistered = 0x7f070113;
        public static final int gotomarket_text = 0x7f0700b1;
        public static final int halloffame_tablabel = 0x7f0700b2;
        public static final int hello = 0x7f070114;
        public static final int hello_blank_fragment = 0x7f070115;
        public static final int invalid_token = 0x7f0700b3;
        public static final int justify_alignment_text = 0x7f0700b4;
        public static final int left_alignment_text = 0x7f0700b5;
        public static final int line_not_install_msg = 0x7f0700b6;
        public static final int line_not_install_title = 0x7f0700b7;
        public static final int link_control = 0x7f070116;
        public static final int loadmorecomment = 0x7f0700b8;
        public static final int login_text = 0x7f070117;
        public static final int loginbutton_text = 0x7f0700b9;
        public static final int magazine_tablabel = 0x7f0700ba;
        public static final int manage_passcode = 0x7f070118;
        public static final int mycloud_tab_label = 0x7f0700bb;
        public static final int mylist_tab_label = 0x7f0700bc;
        public static final int myshelf_empty = 0x7f070119;
        public static final int myshelf_tab_tabel = 0x7f0700bd;
        public static final int newentry_tablabel = 0x7f0700be;
        public static final int next_issue_text = 0x7f0700bf;
        public static final int no_media_hint = 0x7f07011a;
        public static final int no_media_warning = 0x7f07011b;
        public static final int non_series_tab_label = 0x7f0700c0;
        public static final int open_failed = 0x7f07011c;
        public static final int options_clear = 0x7f07011d;
        public static final int options_exit = 0x7f07011e;
        public static final int options_register = 0x7f07011f;
        public static final int options_unregister = 0x7f070120;
        public static final int original_alignment_text = 0x7f0700c1;
        public static final int outline_title = 0x7f070121;
        public static final int passcode_wrong = 0x7f070122;
        public static final int password_texthint = 0x7f0700c2;
        public static final int password_textlabel = 0x7f0700c3;
        public static final int picker_title = 0x7f070123;
        public static final int promotion_label_text = 0x7f070124;
        public static final int promotion_tab_label = 0x7f0700c4;
        public static final int publisher_tablabel = 0x7f0700c5;
        public static final int publisher_text = 0x7f0700c6;
        public static final int read_now_text = 0x7f0700c7;
        public static final int read_others_in_package_text = 0x7f0700c8;
        public static final int recent_text = 0x7f0700c9;
        public static final int recommend_tablabel = 0x7f0700ca;
        public static final int reenter_passcode = 0x7f070125;
        public static final int register_failed = 0x7f0700cb;
        public static final int registerbutton_text = 0x7f0700cc;
        public static final int remove_text = 0x7f0700cd;
        public static final int restore_text = 0x7f0700ce;
        public static final int sample_text = 0x7f0700cf;
        public static final int scan_tab_label = 0x7f0700d0;
        public static final int search_backwards = 0x7f070126;
        public static final int search_document = 0x7f070127;
        public static final int search_forwards = 0x7f070128;
        public static final int search_text = 0x7f0700d1;
        public static final int searching_ = 0x7f070129;
        public static final int select_colormode_text = 0x7f0700d2;
        public static final int select_orientation_text = 0x7f0700d3;
        public static final int series_tab_label = 0x7f0700d4;
        public static final int server_register_error = 0x7f07012a;
        public static final int server_registered = 0x7f07012b;
        public static final int server_registering = 0x7f07012c;
        public static final int server_unregister_error = 0x7f07012d;
        public static final int server_unregistered = 0x7f07012e;
        public static final int setting_tab_label = 0x7f0700d5;
        public static final int setup_passcode = 0x7f07012f;
        public static final int share_shorttext = 0x7f0700d6;
        public static final int share_text = 0x7f0700d7;
        public static final int show_text = 0x7f0700d8;
        public static final int size_text = 0x7f0700d9;
        public static final int spoiler_description = 0x7f0700da;
        public static final int store_tab_tabel = 0x7f0700db;
        public static final int storebundle_newentry_tab_label = 0x7f0700dc;
        public static final int table_of_content_text = 0x7f0700dd;
        public static final int text_not_found = 0x7f070130;
        public static final int theme_text = 0x7f0700de;
        public static final int title_text = 0x7f0700df;
        public static final int topfree_tablabel = 0x7f0700e0;
        public static final int tophits_tablabel = 0x7f0700e1;
        public static final int toppaid_tablabel = 0x7f0700e2;
        public static final int unknown_error = 0x7f0700e3;
        public static final int username_texthint = 0x7f0700e4;
        public static final int username_textlabel = 0x7f0700e5;
        public static final int website_tab_label = 0x7f0700e6;
        public static final int wishlist_tablabel = 0x7f0700e7;
        public static final int you_may_also_like_text = 0x7f0700e8;
        public static final int yousave_text = 0x7f0700e9;
    }

    public static final class menu {
        public static final int afc_file_chooser_activity = 0x7f0e0000;
    }

}
