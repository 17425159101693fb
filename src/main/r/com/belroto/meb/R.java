package com.belroto.meb;

public final class R {
	public static final class xml {
		public static final int app_tracker = 2131034112;
		public static final int global_tracker = 2131034113;
		public static final int searchable = 2131034114;
	}
	public static final class style {
		public static final int FBReader_Activity = 2131296256;
		public static final int FBReader_Activity_NoActionBar = 2131296257;
		public static final int FBReader_Dialog = 2131296258;
		public static final int MyAppTheme = 2131296259;
		public static final int Theme_Main = 2131296260;
		public static final int Theme_NoBackground_NoTitle = 2131296261;
		public static final int afc_button_location = 2131296262;
		public static final int buttonV18 = 2131296263;
		public static final int imageButtonV18 = 2131296264;
		public static final int AlertDialogCustom = 2131296265;
		public static final int FBReader_Transparent = 2131296266;
		public static final int PasscodeButtonStyle = 2131296267;
		public static final int PasscodeInputIStyle = 2131296268;
		public static final int afc_button_create_folder = 2131296269;
		public static final int afc_button_folders_view = 2131296270;
		public static final int afc_button_navi_left = 2131296271;
		public static final int afc_button_navi_right = 2131296272;
		public static final int afc_button_sort = 2131296273;
		public static final int com_facebook_loginview_default_style = 2131296274;
		public static final int com_facebook_loginview_silver_style = 2131296275;
		public static final int form_last_row_style = 2131296276;
		public static final int form_row_style = 2131296277;
		public static final int text_box_style = 2131296278;
		public static final int tooltip_bubble_text = 2131296279;
	}
	public static final class styleable {
		public static final int CirclePageIndicator_android_orientation = 0;
		public static final int CirclePageIndicator_android_background = 1;
		public static final int CirclePageIndicator_centered = 2;
		public static final int CirclePageIndicator_strokeWidth = 3;
		public static final int CirclePageIndicator_fillColor = 4;
		public static final int CirclePageIndicator_pageColor = 5;
		public static final int CirclePageIndicator_radius = 6;
		public static final int CirclePageIndicator_snap = 7;
		public static final int CirclePageIndicator_strokeColor = 8;
		public static final int CompoundButton_android_button = 0;
		public static final int DragSortListView_collapsed_height = 0;
		public static final int DragSortListView_drag_scroll_start = 1;
		public static final int DragSortListView_max_drag_scroll_speed = 2;
		public static final int DragSortListView_float_background_color = 3;
		public static final int DragSortListView_remove_mode = 4;
		public static final int DragSortListView_track_drag_sort = 5;
		public static final int DragSortListView_float_alpha = 6;
		public static final int DragSortListView_slide_shuffle_speed = 7;
		public static final int DragSortListView_remove_animation_duration = 8;
		public static final int DragSortListView_drop_animation_duration = 9;
		public static final int DragSortListView_drag_enabled = 10;
		public static final int DragSortListView_sort_enabled = 11;
		public static final int DragSortListView_remove_enabled = 12;
		public static final int DragSortListView_drag_start_mode = 13;
		public static final int DragSortListView_drag_handle_id = 14;
		public static final int DragSortListView_fling_handle_id = 15;
		public static final int DragSortListView_click_remove_id = 16;
		public static final int DragSortListView_use_default_controller = 17;
		public static final int FlowLayout_android_gravity = 0;
		public static final int FlowLayout_Layout_android_layout_gravity = 0;
		public static final int HelloGallery_android_galleryItemBackground = 0;
		public static final int LoadingImageView_imageAspectRatioAdjust = 0;
		public static final int LoadingImageView_imageAspectRatio = 1;
		public static final int LoadingImageView_circleCrop = 2;
		public static final int RoundRectButton_background_color = 0;
		public static final int RoundRectButton_pressed_background_color = 1;
		public static final int RoundRectButton_disable_background_color = 2;
		public static final int RoundRectButton_corner_radius = 3;
		public static final int ViewPagerIndicator_vpiCirclePageIndicatorStyle = 0;
		public static final int ViewPagerIndicator_vpiIconPageIndicatorStyle = 1;
		public static final int ViewPagerIndicator_vpiLinePageIndicatorStyle = 2;
		public static final int ViewPagerIndicator_vpiTitlePageIndicatorStyle = 3;
		public static final int ViewPagerIndicator_vpiTabPageIndicatorStyle = 4;
		public static final int ViewPagerIndicator_vpiUnderlinePageIndicatorStyle = 5;
		public static final int com_facebook_friend_picker_fragment_multi_select = 0;
		public static final int com_facebook_like_view_foreground_color = 0;
		public static final int com_facebook_like_view_object_id = 1;
		public static final int com_facebook_like_view_style = 2;
		public static final int com_facebook_like_view_auxiliary_view_position = 3;
		public static final int com_facebook_like_view_horizontal_alignment = 4;
		public static final int com_facebook_login_view_confirm_logout = 0;
		public static final int com_facebook_login_view_fetch_user_info = 1;
		public static final int com_facebook_login_view_login_text = 2;
		public static final int com_facebook_login_view_logout_text = 3;
		public static final int com_facebook_picker_fragment_show_pictures = 0;
		public static final int com_facebook_picker_fragment_extra_fields = 1;
		public static final int com_facebook_picker_fragment_show_title_bar = 2;
		public static final int com_facebook_picker_fragment_title_text = 3;
		public static final int com_facebook_picker_fragment_done_button_text = 4;
		public static final int com_facebook_picker_fragment_title_bar_background = 5;
		public static final int com_facebook_picker_fragment_done_button_background = 6;
		public static final int com_facebook_place_picker_fragment_radius_in_meters = 0;
		public static final int com_facebook_place_picker_fragment_results_limit = 1;
		public static final int com_facebook_place_picker_fragment_search_text = 2;
		public static final int com_facebook_place_picker_fragment_show_search_box = 3;
		public static final int com_facebook_profile_picture_view_preset_size = 0;
		public static final int com_facebook_profile_picture_view_is_cropped = 1;
		  public static final int[] CirclePageIndicator = {
		      android.R.attr.orientation,
		      android.R.attr.background,
		      2130771968,
		      2130771970,
		      2130771972,
		      2130771973,
		      2130771974,
		      2130771975,
		      2130771976
		    };
	  public static final int[] CompoundButton = {
      android.R.attr.button
    };
    public static final int[] DragSortListView = {
	      2130771977,
	      2130771978,
	      2130771979,
	      2130771980,
	      2130771981,
	      2130771982,
	      2130771983,
	      2130771984,
	      2130771985,
	      2130771986,
	      2130771987,
	      2130771988,
	      2130771989,
	      2130771990,
	      2130771991,
	      2130771992,
	      2130771993,
	      2130771994
	    };
	    public static final int[] FlowLayout = {
	      android.R.attr.gravity
	    };
	    public static final int[] FlowLayout_Layout = {
	      android.R.attr.layout_gravity
	    };
	    public static final int[] HelloGallery = {
	      android.R.attr.galleryItemBackground
	    };
	  public static final int[] LoadingImageView = {
	    2130771995,
	    2130771996,
	    2130771997
	  };
	  public static final int[] RoundRectButton = {
      2130771998,
      2130771999,
      2130772000,
      2130772001
    };
	  public static final int[] ViewPagerIndicator = {
	      2130772002,
	      2130772003,
	      2130772004,
	      2130772005,
	      2130772006,
	      2130772007
	    };
	  public static final int[] com_facebook_friend_picker_fragment = {
	      2130772008
	    };
	  public static final int[] com_facebook_like_view = {
	      2130772009,
	      2130772010,
	      2130772011,
	      2130772012,
	      2130772013
	    };
	  public static final int[] com_facebook_login_view = {
	      2130772014,
	      2130772015,
	      2130772016,
	      2130772017
	    };
	  public static final int[] com_facebook_picker_fragment = {
	      2130772018,
	      2130772019,
	      2130772020,
	      2130772021,
	      2130772022,
	      2130772023,
	      2130772024
	    };
	  public static final int[] com_facebook_place_picker_fragment = {
	      2130772025,
	      2130772026,
	      2130772027,
	      2130772028
	    };
		public static final int[] com_facebook_profile_picture_view = {
	      2130772029,
	      2130772030
		};
	}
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
    public static final class layout {
        public static final int actiontextview=0x7f030000;
        public static final int actiontextview_eink=0x7f030001;
        public static final int actiontextviewcollection_eink=0x7f030002;
        public static final int actiontextviewtablet=0x7f030003;
        public static final int activity_apps_list=0x7f030004;
        public static final int add_custom_catalog=0x7f030005;
        public static final int afc_button_location=0x7f030006;
        public static final int afc_context_menu_tiem=0x7f030007;
        public static final int afc_context_menu_view=0x7f030008;
        public static final int afc_file_chooser=0x7f030009;
        public static final int afc_file_item=0x7f03000a;
        public static final int afc_gridview_files=0x7f03000b;
        public static final int afc_listview_files=0x7f03000c;
        public static final int afc_settings_sort_view=0x7f03000d;
        public static final int afc_simple_text_input_view=0x7f03000e;
        public static final int animation_speed_dialog=0x7f03000f;
        public static final int askepubreaderlightmodelayout=0x7f030010;
        public static final int askepubviewerlayout=0x7f030011;
        public static final int askepubviewerlayouttablet=0x7f030012;
        public static final int askmupdf_activity=0x7f030013;
        public static final int askpdfviewerlayout=0x7f030014;
        public static final int authentication=0x7f030015;
        public static final int background_chooser_item=0x7f030016;
        public static final int background_predefined_item=0x7f030017;
        public static final int background_preference=0x7f030018;
        public static final int banner_viewpagerlayout=0x7f030019;
        public static final int bannerlayout=0x7f03001a;
        public static final int book_info=0x7f03001b;
        public static final int book_info_pair=0x7f03001c;
        public static final int book_popup=0x7f03001d;
        public static final int book_popup_night=0x7f03001e;
        public static final int bookmark_item=0x7f03001f;
        public static final int bookmarkdialoglayout=0x7f030020;
        public static final int bookmarkdialogrowlayout=0x7f030021;
        public static final int bookmarks=0x7f030022;
        public static final int books_directory_fix=0x7f030023;
        public static final int browser=0x7f030024;
        public static final int browseritem=0x7f030025;
        public static final int bug_report_view=0x7f030026;
        public static final int buttons=0x7f030027;
        public static final int cancel_item=0x7f030028;
        public static final int catalog_manager_item=0x7f030029;
        public static final int catalog_manager_section_head=0x7f03002a;
        public static final int catalog_manager_view=0x7f03002b;
        public static final int changepasswordlayout=0x7f03002c;
        public static final int changepasswordlayouttablet=0x7f03002d;
        public static final int checkoutlayout=0x7f03002e;
        public static final int checkoutlayouttablet=0x7f03002f;
        public static final int collection_item=0x7f030030;
        public static final int color_preference=0x7f030031;
        public static final int com_facebook_friendpickerfragment=0x7f030032;
        public static final int com_facebook_login_activity_layout=0x7f030033;
        public static final int com_facebook_picker_activity_circle_row=0x7f030034;
        public static final int com_facebook_picker_checkbox=0x7f030035;
        public static final int com_facebook_picker_image=0x7f030036;
        public static final int com_facebook_picker_list_row=0x7f030037;
        public static final int com_facebook_picker_list_section_header=0x7f030038;
        public static final int com_facebook_picker_search_box=0x7f030039;
        public static final int com_facebook_picker_title_bar=0x7f03003a;
        public static final int com_facebook_picker_title_bar_stub=0x7f03003b;
        public static final int com_facebook_placepickerfragment=0x7f03003c;
        public static final int com_facebook_placepickerfragment_list_row=0x7f03003d;
        public static final int com_facebook_search_bar_layout=0x7f03003e;
        public static final int com_facebook_tooltip_bubble=0x7f03003f;
        public static final int com_facebook_usersettingsfragment=0x7f030040;
        public static final int createuserlayout=0x7f030041;
        public static final int dialog_forgot_the_one_password=0x7f030042;
        public static final int download_notification=0x7f030043;
        public static final int edit_authors_dialog=0x7f030044;
        public static final int edit_bookmark=0x7f030045;
        public static final int edit_list_dialog_item=0x7f030046;
        public static final int edit_tags_dialog=0x7f030047;
        public static final int editfollowrowlayout=0x7f030048;
        public static final int editprofilelayout=0x7f030049;
        public static final int eink_list_application=0x7f03004a;
        public static final int einkaskpdfviewerlayout=0x7f03004b;
        public static final int einkbookmarkdialoglayout=0x7f03004c;
        public static final int einkbookmarkdialogrowlayout=0x7f03004d;
        public static final int einkbuttons=0x7f03004e;
        public static final int einkcreateuserlayout=0x7f03004f;
        public static final int einkepubcontrollerlayout=0x7f030050;
        public static final int einkepubcontrollerlayouttablet=0x7f030051;
        public static final int einklayout=0x7f030052;
        public static final int einklayouttablet=0x7f030053;
        public static final int einkmain=0x7f030054;
        public static final int einkmainsettinglayout=0x7f030055;
        public static final int einkmainsettinglayouttablet=0x7f030056;
        public static final int einkmaintablet=0x7f030057;
        public static final int einkmaintabviewlayout=0x7f030058;
        public static final int einkmaintabviewlayouttablet=0x7f030059;
        public static final int einkmybookgridcelllayout=0x7f03005a;
        public static final int einksettinglayout=0x7f03005b;
        public static final int einksettinglayouttablet=0x7f03005c;
        public static final int epubcontrollerlayout=0x7f03005d;
        public static final int epubcontrollerlayouttablet=0x7f03005e;
        public static final int epubfontrowlayout=0x7f03005f;
        public static final int epublistviewdialoglayout=0x7f030060;
        public static final int extra_link_item=0x7f030061;
        public static final int folder_list_dialog=0x7f030062;
        public static final int folder_list_item=0x7f030063;
        public static final int follow_list_item=0x7f030064;
        public static final int footnotepopuplayout=0x7f030065;
        public static final int fragment_end_of_book_navigation_drawer=0x7f030066;
        public static final int fragment_navigation_drawer=0x7f030067;
        public static final int fragment_the_one_card_choose_action=0x7f030068;
        public static final int fragment_the_one_card_login=0x7f030069;
        public static final int fragment_the_one_register=0x7f03006a;
        public static final int gallery_viewpagerlayout=0x7f03006b;
        public static final int go_to_book_view=0x7f03006c;
        public static final int gotopage=0x7f03006d;
        public static final int header_gradient=0x7f03006e;
        public static final int imagegallerylayout=0x7f03006f;
        public static final int library_tree_item=0x7f030070;
        public static final int listviewdialoglayout=0x7f030071;
        public static final int listvieweinkdialoglayout=0x7f030072;
        public static final int listvieweinkwifidialoglayout=0x7f030073;
        public static final int lr_action_item=0x7f030074;
        public static final int lr_auto_registration=0x7f030075;
        public static final int lr_email_control=0x7f030076;
        public static final int lr_user_registration=0x7f030077;
        public static final int main=0x7f030078;
        public static final int maintablet=0x7f030079;
        public static final int maintabview_tabindicator=0x7f03007a;
        public static final int maintabviewlayout=0x7f03007b;
        public static final int maintabviewlayouttablet=0x7f03007c;
        public static final int mebfbreaderlayout=0x7f03007d;
        public static final int mebfbreaderlayouttablet=0x7f03007e;
        public static final int menu_item=0x7f03007f;
        public static final int mupdfmain=0x7f030080;
        public static final int mybookgridcelllayout=0x7f030081;
        public static final int mybookgridcelllayouttablet=0x7f030082;
        public static final int mybooklayout=0x7f030083;
        public static final int mybooklayouttablet=0x7f030084;
        public static final int mybookrowlayout=0x7f030085;
        public static final int mybookrowlayouttablet=0x7f030086;
        public static final int myborrowqueuelayout=0x7f030087;
        public static final int myborrowqueuerowlayout=0x7f030088;
        public static final int myborrowqueuerowlayouttablet=0x7f030089;
        public static final int mycartlayout=0x7f03008a;
        public static final int mycartlayouttablet=0x7f03008b;
        public static final int mycartrowlayout=0x7f03008c;
        public static final int mycartrowlayouttablet=0x7f03008d;
        public static final int myshelf_banner=0x7f03008e;
        public static final int navigation_panel=0x7f03008f;
        public static final int network_book=0x7f030090;
        public static final int newcollection_edittext=0x7f030091;
        public static final int ok_cancel_buttons=0x7f030092;
        public static final int opendictionary_flyout=0x7f030093;
        public static final int orientationlistviewlayout=0x7f030094;
        public static final int orientationrowlayout=0x7f030095;
        public static final int outline_entry=0x7f030096;
        public static final int ownpayactivitlayout=0x7f030097;
        public static final int ownpayactivitlayouttablet=0x7f030098;
        public static final int page_passcode=0x7f030099;
        public static final int page_passcodetablet=0x7f03009a;
        public static final int picker_entry=0x7f03009b;
        public static final int plugin_dialog=0x7f03009c;
        public static final int plugin_item=0x7f03009d;
        public static final int related_book_navigation_view_group=0x7f03009e;
        public static final int relatedbooklayout=0x7f03009f;
        public static final int scannerloaddinglayout=0x7f0300a0;
        public static final int scollableimageviewlayout=0x7f0300a1;
        public static final int search_panel=0x7f0300a2;
        public static final int search_spinner_item=0x7f0300a3;
        public static final int search_spinner_itemtablet=0x7f0300a4;
        public static final int search_spinner_list_item=0x7f0300a5;
        public static final int search_spinner_list_itemtablet=0x7f0300a6;
        public static final int selection_panel=0x7f0300a7;
        public static final int settinglayout=0x7f0300a8;
        public static final int settinglayouttablet=0x7f0300a9;
        public static final int settingrowlayout=0x7f0300aa;
        public static final int settingrowlayouttablet=0x7f0300ab;
        public static final int sharingmenulistview=0x7f0300ac;
        public static final int sharingmenurowitem=0x7f0300ad;
        public static final int simple_dialog=0x7f0300ae;
        public static final int spinner_item=0x7f0300af;
        public static final int spinner_itemtablet=0x7f0300b0;
        public static final int spinner_list_item=0x7f0300b1;
        public static final int spinner_list_itemtablet=0x7f0300b2;
        public static final int storeaddcommentviewlayout=0x7f0300b3;
        public static final int storeaddcommentviewlayouttablet=0x7f0300b4;
        public static final int storebookcellbannerlayout=0x7f0300b5;
        public static final int storebookcellloadinglayout=0x7f0300b6;
        public static final int storebookcellpagenamelayout=0x7f0300b7;
        public static final int storebookcellpagenamelayouttablet=0x7f0300b8;
        public static final int storebookcellrelatedlayout=0x7f0300b9;
        public static final int storebookcellrelatedlayouttablet=0x7f0300ba;
        public static final int storebookcellrowlayout=0x7f0300bb;
        public static final int storebookcellsmalllayout=0x7f0300bc;
        public static final int storebookcellsmalllayouttablet=0x7f0300bd;
        public static final int storebookdetail_promotion_item=0x7f0300be;
        public static final int storebookdetaillayout=0x7f0300bf;
        public static final int storebookdetaillayouttablet=0x7f0300c0;
        public static final int storebooklayout=0x7f0300c1;
        public static final int storebooklayouttablet=0x7f0300c2;
        public static final int storebookmagazinemainlayout=0x7f0300c3;
        public static final int storebookmagazinemainlayouttablet=0x7f0300c4;
        public static final int storecategorycellrowlayout=0x7f0300c5;
        public static final int storecommentrowlayout=0x7f0300c6;
        public static final int storefeaturebookcellgridlayout=0x7f0300c7;
        public static final int storefeaturelayout=0x7f0300c8;
        public static final int storefeaturemainlayout=0x7f0300c9;
        public static final int storemyfollowbooklayout=0x7f0300ca;
        public static final int storemywishlistbooklayout=0x7f0300cb;
        public static final int storepromotioncellrowlayout=0x7f0300cc;
        public static final int storesearchbooklayout=0x7f0300cd;
        public static final int storesearchbooklayouttablet=0x7f0300ce;
        public static final int storeselectcategorylayout=0x7f0300cf;
        public static final int storeselectcategoryrowlayout=0x7f0300d0;
        public static final int storetabsectionviewlayout=0x7f0300d1;
        public static final int storetabsectionviewlayouttablet=0x7f0300d2;
        public static final int storetabviewlayout=0x7f0300d3;
        public static final int string_preference_dialog=0x7f0300d4;
        public static final int studentrverificationlayout=0x7f0300d5;
        public static final int studentrverificationlayouttablet=0x7f0300d6;
        public static final int style_item=0x7f0300d7;
        public static final int theonecardloginlayout=0x7f0300d8;
        public static final int tip=0x7f0300d9;
        public static final int title_custom_eink=0x7f0300da;
        public static final int toc_tree_item=0x7f0300db;
        public static final int viewcollectionlayout=0x7f0300dc;
        public static final int viewcollectionlayouttablet=0x7f0300dd;
        public static final int webviewclientlayout=0x7f0300de;
        public static final int webviewlayout=0x7f0300df;
        public static final int webviewxwalklayout=0x7f0300e0;
        public static final int wishlistcelllayout=0x7f0300e1;
        public static final int wishlistcelllayouttablet=0x7f0300e2;
        public static final int wishlistmainlayout=0x7f0300e3;
        public static final int wishlistmainlayouttablet=0x7f0300e4;
        public static final int xwalkepubviewerlayout=0x7f0300e5;
        public static final int xwalkepubviewerlayouttablet=0x7f0300e6;
        public static final int youtubeplayerlayout=0x7f0300e7;
        public static final int zbarscannerlayout=0x7f0300e8;
        public static final int zbarscannerlayouttablet=0x7f0300e9;
        public static final int zoomrowlayout=0x7f0300ea;
	}
    public static final class integer {
        public static final int afc_pkey_display_sort_type_def=0x7f0d0000;
        public static final int afc_pkey_display_view_type_def=0x7f0d0001;
        public static final int default_circle_indicator_orientation=0x7f0d0002;
        public static final int google_play_services_version=0x7f0d0003;
	}
    public static final class id {
        public static final int ButtonAddtoWishList=0x7f0f031b;
        public static final int ButtonBorrow=0x7f0f0313;
        public static final int ButtonBuy=0x7f0f0316;
        public static final int ButtonComment=0x7f0f0353;
        public static final int ButtonFollow=0x7f0f0167;
        public static final int ButtonLoadMoreComment=0x7f0f0359;
        public static final int ButtonRedeem=0x7f0f0317;
        public static final int ButtonSample=0x7f0f0318;
        public static final int ButtonSubscribe=0x7f0f031a;
        public static final int ImageButtonColorMode=0x7f0f00f2;
        public static final int ImageButtonDoublePageMode=0x7f0f00ed;
        public static final int ImageButtonHand=0x7f0f00ef;
        public static final int ImageButtonLockLocalX=0x7f0f00f3;
        public static final int ImageButtonOrientation=0x7f0f00f0;
        public static final int ImageButtonShare=0x7f0f00f1;
        public static final int ImageViewBadge=0x7f0f01e6;
        public static final int ImageViewExpireBadge=0x7f0f01e8;
        public static final int ImageViewRedownload=0x7f0f01e9;
        public static final int ImageViewSample=0x7f0f01e4;
        public static final int TableRow01=0x7f0f03fe;
        public static final int TableRow02=0x7f0f0403;
        public static final int TableRowPrice=0x7f0f02f8;
        public static final int TableRowRating=0x7f0f02f4;
        public static final int TableRowSave=0x7f0f02f6;
        public static final int TestBrightnessBar=0x7f0f0176;
        public static final int TestBrightnessText=0x7f0f0175;
        public static final int TestContrastBar=0x7f0f0173;
        public static final int TestContrastText=0x7f0f0174;
        public static final int TextVewPriceBahtLabel=0x7f0f0346;
        public static final int TextViewAuthor=0x7f0f0309;
        public static final int TextViewBookDetail=0x7f0f0342;
        public static final int TextViewCategory=0x7f0f030d;
        public static final int TextViewCoverPrice=0x7f0f0345;
        public static final int TextViewDownloadStatus=0x7f0f01ea;
        public static final int TextViewFileSize=0x7f0f034b;
        public static final int TextViewFileType=0x7f0f034a;
        public static final int TextViewISBN=0x7f0f034d;
        public static final int TextViewPageCount=0x7f0f034c;
        public static final int TextViewPriceBaht=0x7f0f0347;
        public static final int TextViewYouSave=0x7f0f0349;
        public static final int TextViewYouSaveLabel=0x7f0f0348;
        public static final int accountAccessTextView=0x7f0f01bd;
        public static final int actionTextView=0x7f0f0014;
        public static final int actionTextView_eink=0x7f0f0016;
        public static final int addReviewDialogbackground=0x7f0f02d1;
        public static final int add_custom_catalog_buttons=0x7f0f002b;
        public static final int add_custom_catalog_error=0x7f0f002a;
        public static final int add_custom_catalog_summary=0x7f0f0028;
        public static final int add_custom_catalog_summary_example=0x7f0f0029;
        public static final int add_custom_catalog_summary_group=0x7f0f0026;
        public static final int add_custom_catalog_summary_label=0x7f0f0027;
        public static final int add_custom_catalog_title=0x7f0f001f;
        public static final int add_custom_catalog_title_example=0x7f0f0020;
        public static final int add_custom_catalog_title_group=0x7f0f001c;
        public static final int add_custom_catalog_title_label=0x7f0f001d;
        public static final int add_custom_catalog_title_star=0x7f0f001e;
        public static final int add_custom_catalog_url=0x7f0f0024;
        public static final int add_custom_catalog_url_example=0x7f0f0025;
        public static final int add_custom_catalog_url_group=0x7f0f0021;
        public static final int add_custom_catalog_url_label=0x7f0f0022;
        public static final int add_custom_catalog_url_star=0x7f0f0023;
        public static final int adjust_height=0x7f0f0005;
        public static final int adjust_width=0x7f0f0006;
        public static final int adultOnlyImageView=0x7f0f0304;
        public static final int afc_context_menu_view_listview_menu=0x7f0f002c;
        public static final int afc_file_item_checkbox_selection=0x7f0f004a;
        public static final int afc_file_item_imageview_icon=0x7f0f0047;
        public static final int afc_file_item_textview_file_info=0x7f0f0049;
        public static final int afc_file_item_textview_filename=0x7f0f0048;
        public static final int afc_filechooser_activity_button_cancel=0x7f0f0045;
        public static final int afc_filechooser_activity_button_create_folder=0x7f0f0038;
        public static final int afc_filechooser_activity_button_folders_view=0x7f0f0037;
        public static final int afc_filechooser_activity_button_go_back=0x7f0f0033;
        public static final int afc_filechooser_activity_button_go_forward=0x7f0f0034;
        public static final int afc_filechooser_activity_button_ok=0x7f0f0044;
        public static final int afc_filechooser_activity_button_save=0x7f0f0042;
        public static final int afc_filechooser_activity_button_sort=0x7f0f0036;
        public static final int afc_filechooser_activity_footer_view_divider=0x7f0f003f;
        public static final int afc_filechooser_activity_header_view_divider=0x7f0f0039;
        public static final int afc_filechooser_activity_menugroup_navigator=0x7f0f0448;
        public static final int afc_filechooser_activity_menuitem_home=0x7f0f0449;
        public static final int afc_filechooser_activity_menuitem_reload=0x7f0f044a;
        public static final int afc_filechooser_activity_textview_full_dir_name=0x7f0f003a;
        public static final int afc_filechooser_activity_textview_saveas_filename=0x7f0f0041;
        public static final int afc_filechooser_activity_view_files_container=0x7f0f003d;
        public static final int afc_filechooser_activity_view_files_footer_view=0x7f0f003e;
        public static final int afc_filechooser_activity_view_locations=0x7f0f0030;
        public static final int afc_filechooser_activity_view_locations_container=0x7f0f002f;
        public static final int afc_filechooser_activity_viewgroup_actionbuttons=0x7f0f0035;
        public static final int afc_filechooser_activity_viewgroup_button_locations=0x7f0f002e;
        public static final int afc_filechooser_activity_viewgroup_files=0x7f0f003b;
        public static final int afc_filechooser_activity_viewgroup_footer=0x7f0f0040;
        public static final int afc_filechooser_activity_viewgroup_footer2=0x7f0f0046;
        public static final int afc_filechooser_activity_viewgroup_footer_bottom=0x7f0f0043;
        public static final int afc_filechooser_activity_viewgroup_footer_container=0x7f0f003c;
        public static final int afc_filechooser_activity_viewgroup_header=0x7f0f002d;
        public static final int afc_filechooser_activity_viewgroup_navbuttons=0x7f0f0032;
        public static final int afc_filechooser_activity_viewgroup_quickmenu=0x7f0f0031;
        public static final int afc_settings_sort_view_button_sort_by_date_asc=0x7f0f0052;
        public static final int afc_settings_sort_view_button_sort_by_date_desc=0x7f0f0053;
        public static final int afc_settings_sort_view_button_sort_by_name_asc=0x7f0f004c;
        public static final int afc_settings_sort_view_button_sort_by_name_desc=0x7f0f004d;
        public static final int afc_settings_sort_view_button_sort_by_size_asc=0x7f0f004f;
        public static final int afc_settings_sort_view_button_sort_by_size_desc=0x7f0f0050;
        public static final int afc_settings_sort_view_textview_sort_by_date=0x7f0f0051;
        public static final int afc_settings_sort_view_textview_sort_by_name=0x7f0f004b;
        public static final int afc_settings_sort_view_textview_sort_by_size=0x7f0f004e;
        public static final int afc_simple_text_input_view_text1=0x7f0f0054;
        public static final int animation_speed_slider=0x7f0f0055;
        public static final int apps_grid_view=0x7f0f0018;
        public static final int arrowNavi=0x7f0f00f9;
        public static final int authentication_buttons=0x7f0f009b;
        public static final int authentication_error=0x7f0f009a;
        public static final int authentication_password=0x7f0f0098;
        public static final int authentication_password_label=0x7f0f0097;
        public static final int authentication_subtitle=0x7f0f0093;
        public static final int authentication_unencrypted_warning=0x7f0f0094;
        public static final int authentication_username=0x7f0f0096;
        public static final int authentication_username_label=0x7f0f0095;
        public static final int authorLabel=0x7f0f0308;
        public static final int authorTextView=0x7f0f0267;
        public static final int backButton=0x7f0f0177;
        public static final int background_chooser_item_title=0x7f0f009c;
        public static final int background_predefined_item_preview=0x7f0f009d;
        public static final int background_predefined_item_title=0x7f0f009e;
        public static final int background_preference_summary=0x7f0f00a1;
        public static final int background_preference_title=0x7f0f00a0;
        public static final int background_preference_widget=0x7f0f009f;
        public static final int bankAccountEditText1=0x7f0f0297;
        public static final int bankAccountEditText2=0x7f0f0298;
        public static final int bankAccountEditText3=0x7f0f0299;
        public static final int bankAccountEditText4=0x7f0f029a;
        public static final int bannerAdGallery=0x7f0f02df;
        public static final int bannerCantainer=0x7f0f00a6;
        public static final int bannerCirclePageIndicator=0x7f0f00a5;
        public static final int bannerPagerContainer=0x7f0f00a2;
        public static final int bannerReloadTextView=0x7f0f00a4;
        public static final int bannerSpinner=0x7f0f00a7;
        public static final int bannerView_pager=0x7f0f00a3;
        public static final int bgContainer=0x7f0f026e;
        public static final int birthdayDatePicker=0x7f0f0147;
        public static final int birthdayLabel=0x7f0f0146;
        public static final int blanklayout=0x7f0f022d;
        public static final int blanklayout_eink=0x7f0f0230;
        public static final int bookAuthorTextView=0x7f0f005f;
        public static final int bookContainer=0x7f0f0372;
        public static final int bookDetailPanel=0x7f0f0303;
        public static final int bookEmptyTextView=0x7f0f01aa;
        public static final int bookGridView=0x7f0f01a6;
        public static final int bookInfoPanel=0x7f0f0344;
        public static final int bookListView=0x7f0f01a5;
        public static final int bookName=0x7f0f01e1;
        public static final int bookRow1=0x7f0f0373;
        public static final int bookRow2=0x7f0f0374;
        public static final int bookRow3=0x7f0f0375;
        public static final int bookRow4=0x7f0f0377;
        public static final int bookStoreGridView=0x7f0f0361;
        public static final int bookStoreListView=0x7f0f026a;
        public static final int bookSynopsisPanel=0x7f0f0341;
		public static final int spinnerLoadingBook = 2131690209;
		public static final int spinnerOrder = 2131690501;
		public static final int spinnerPrice = 2131690498;
		public static final int spinnerSort = 2131690334;
		public static final int spinnerSortLayout = 2131690332;
		public static final int spinnerTarget = 2131690183;
		public static final int spoilerCheckBox = 2131690204;
		public static final int spoilerDescription = 2131690205;
		public static final int spoilerlayout = 2131690203;
		public static final int spoillayout = 2131690324;
		public static final int standard = 2131689482;
		public static final int statusTextView = 2131689617;
		public static final int storMyWishList_listview = 2131690373;
		public static final int storeBookDetail_Promotionitem_bookContainer = 2131689991;
		public static final int storeBookDetail_Promotionitem_bookName = 2131689993;
		public static final int storeBookDetail_Promotionitem_booktogetFree_icon = 2131689992;
		public static final int storeBookDetail_Promotionitem_spinner = 2131690236;
		public static final int storeBookRelativeLayout = 2131690370;
		public static final int storeButtonContainner = 2131689945;
		public static final int storeNoBannerTextView = 2131690342;
		public static final int storeNoBookTextView = 2131690338;
		public static final int storeNoMagazineTextView = 2131690350;
		public static final int storeSearchmainbackground = 2131690485;
		public static final int storebookdetail_promotionContainer = 2131690269;
		public static final int storebookdetails_dateExpireContainer = 2131690270;
		public static final int string_preference_editor = 2131690516;
		public static final int string_preference_hint = 2131690517;
		public static final int studentForm = 2131690522;
		public static final int studentIdEditText = 2131690523;
		public static final int studentNameEditText = 2131690524;
		public static final int studentVerificationImageView = 2131690527;
		public static final int studentVerificationTextView = 2131690528;
		public static final int style_item_checkbox = 2131690529;
		public static final int style_item_color = 2131690530;
		public static final int style_item_edit_button = 2131690532;
		public static final int style_item_title = 2131690531;
		public static final int submitButton = 2131689740;
		public static final int switcher = 2131689693;
		public static final int syncMybookButton = 2131689878;
		public static final int tabBackgroundImage = 2131689950;
		public static final int tabSectionHeaderLayout = 2131690487;
		public static final int tabindicator_icon = 2131690059;
		public static final int tabindicator_title = 2131690060;
		public static final int tableLayout1 = 2131689918;
		public static final int tableLayout2 = 2131689923;
		public static final int tableLayout3 = 2131689928;
		public static final int tableRow1 = 2131689919;
		public static final int tableRow2 = 2131689921;
		public static final int tableRow3 = 2131689924;
		public static final int tableRow4 = 2131689929;
		public static final int tableRowAuthor = 2131690083;
		public static final int tableRowBookName = 2131690081;
		public static final int tableRowPublisher = 2131690079;
		public static final int textView1 = 2131689927;
		public static final int textView2 = 2131690470;
		public static final int textView4 = 2131690452;
		public static final int textViewAuthor = 2131690222;
		public static final int textViewBookName = 2131690095;
		public static final int textViewCategoryName = 2131690361;
		public static final int textViewComment = 2131690367;
		public static final int textViewCommentDate = 2131690365;
		public static final int textViewFee = 2131689744;
		public static final int textViewLoadingBook = 2131690210;
		public static final int textViewNext = 2131690362;
		public static final int textViewPrice = 2131690096;
		public static final int textViewPublisher = 2131690221;
		public static final int textViewTotal = 2131689743;
		public static final int textViewUserName = 2131690364;
		public static final int textViewYouSave = 2131690225;
		public static final int thaiRadioButton = 2131689913;
		public static final int theOneCardDescriptionText = 2131689994;
		public static final int theOneCardNumberEditText = 2131689810;
		public static final int themeBg = 2131690339;
		public static final int theoneCardIconlabel = 2131690509;
		public static final int theoneProgressbar = 2131689897;
		public static final int theoneScoreLayout = 2131689895;
		public static final int theone_HeaderTheOnePoint = 2131690239;
		public static final int theone_buttonBack = 2131690486;
		public static final int theone_buttonCheckOutCart = 2131690507;
		public static final int theone_buttonMyShelf = 2131690506;
		public static final int theone_buttonSearch = 2131690508;
		public static final int theone_header = 2131689905;
		public static final int theone_headerBarCenter = 2131689907;
		public static final int theone_headerBarLeft = 2131689906;
		public static final int theone_headerBarRight = 2131689910;
		public static final int theone_headerCenterImageView = 2131689908;
		public static final int theone_headerMarketTextView = 2131690489;
		public static final int theone_iconBanner = 2131689909;
		public static final int theone_tabSectionHeaderImage = 2131690490;
		public static final int theone_tabSectionHeaderTheOnePoint = 2131690510;
		public static final int theone_titleContainer = 2131690488;
		public static final int theonescoreLabel = 2131689896;
		public static final int threeRatting = 2131690198;
		public static final int thumbnailLayout = 2131690368;
		public static final int timeRemainingTextView = 2131690483;
		public static final int tip_buttons = 2131690537;
		public static final int tip_checkbox = 2131690536;
		public static final int tip_text = 2131690535;
		public static final int title = 2131690015;
		public static final int titleBookRowTextView = 2131690352;
		public static final int titleMagazineRowTextView = 2131690344;
		public static final int titleTextView = 2131689732;
		public static final int tl_keys = 2131690156;
		public static final int tmpImageContainer = 2131689640;
		public static final int tmpImageView = 2131689641;
		public static final int tmplayout = 2131689964;
		public static final int toc_tree_item_icon = 2131690539;
		public static final int toc_tree_item_text = 2131690540;
		public static final int toggleGroupSort = 2131689888;
		public static final int toggleGroupStudent = 2131690519;
		public static final int toggleGroupTextSize = 2131689582;
		public static final int toggleGroupTheme = 2131689575;
		public static final int toggleOneScore = 2131689899;
		public static final int toggleSortLayout = 2131689887;
		public static final int toggleSpoilerTextView = 2131690366;
		public static final int toggleStudentLayout = 2131690518;
		public static final int top = 2131689485;
		public static final int topBar = 2131689694;
		public static final int topBar2 = 2131689700;
		public static final int topWatermarkTextView = 2131689969;
		public static final int top_row = 2131690125;
		public static final int totalResultTextView = 2131690502;
		public static final int tv_message = 2131690150;
		public static final int twoRatting = 2131690197;
		public static final int typetextview = 2131689986;
		public static final int userfollowListView = 2131690320;
		public static final int usernameEditText = 2131689787;
		public static final int usernameLabel = 2131689786;
		public static final int usernameTextView = 2131689920;
		public static final int viewmorelabel = 2131689985;
		public static final int webBackButton = 2131690548;
		public static final int webView1 = 2131690547;
		public static final int wifiConnectionTextView = 2131690033;
		public static final int wishlistCellContainer = 2131690551;
		public static final int wishlistGridView = 2131690553;
		public static final int wishlist_storeNoBookTextView = 2131690374;
		public static final int xWalkView = 2131690550;
		public static final int youSaveContainer = 2131690231;
		public static final int youSaveLabel = 2131690246;
		public static final int youSaveLayout = 2131690245;
		public static final int youSaveValue = 2131690247;
		public static final int youtubeWebView = 2131690322;
		public static final int youtubeWebViewContainer = 2131690321;
		public static final int youtubeplayer = 2131690554;
		public static final int zoomRowBg = 2131690562;
		public static final int zoomSelectButtom = 2131689839;
		public static final int zoomTextView = 2131690564;
	}
	public static final class drawable {
		public static final int afc_button_create_folder = 2130837504;
		public static final int afc_button_create_folder_disabled = 2130837505;
		public static final int afc_button_create_folder_pressed = 2130837506;
		public static final int afc_button_folders_view_grid = 2130837507;
		public static final int afc_button_folders_view_grid_disabled = 2130837508;
		public static final int afc_button_folders_view_grid_pressed = 2130837509;
		public static final int afc_button_folders_view_list = 2130837510;
		public static final int afc_button_folders_view_list_disabled = 2130837511;
		public static final int afc_button_folders_view_list_pressed = 2130837512;
		public static final int afc_button_location_dark_pressed = 2130837513;
		public static final int afc_button_navi_left = 2130837514;
		public static final int afc_button_navi_left_disabled = 2130837515;
		public static final int afc_button_navi_left_pressed = 2130837516;
		public static final int afc_button_navi_right = 2130837517;
		public static final int afc_button_navi_right_disabled = 2130837518;
		public static final int afc_button_navi_right_pressed = 2130837519;
		public static final int afc_button_ok_saveas = 2130837520;
		public static final int afc_button_ok_saveas_pressed = 2130837521;
		public static final int afc_button_sort_as = 2130837522;
		public static final int afc_button_sort_as_disabled = 2130837523;
		public static final int afc_button_sort_as_pressed = 2130837524;
		public static final int afc_button_sort_de = 2130837525;
		public static final int afc_button_sort_de_disabled = 2130837526;
		public static final int afc_button_sort_de_pressed = 2130837527;
		public static final int afc_context_menu_item_divider = 2130837528;
		public static final int afc_file = 2130837529;
		public static final int afc_file_audio = 2130837530;
		public static final int afc_file_compressed = 2130837531;
		public static final int afc_file_disabled = 2130837532;
		public static final int afc_file_image = 2130837533;
		public static final int afc_file_plain_text = 2130837534;
		public static final int afc_file_video = 2130837535;
		public static final int afc_folder = 2130837536;
		public static final int afc_folder_disabled = 2130837537;
		public static final int afc_folder_locked = 2130837538;
		public static final int afc_ic_menu_gridview = 2130837539;
		public static final int afc_ic_menu_home = 2130837540;
		public static final int afc_ic_menu_listview = 2130837541;
		public static final int afc_ic_menu_reload = 2130837542;
		public static final int afc_ic_menu_sort_by_date_asc = 2130837543;
		public static final int afc_ic_menu_sort_by_date_desc = 2130837544;
		public static final int afc_ic_menu_sort_by_name_asc = 2130837545;
		public static final int afc_ic_menu_sort_by_name_desc = 2130837546;
		public static final int afc_ic_menu_sort_by_size_asc = 2130837547;
		public static final int afc_ic_menu_sort_by_size_desc = 2130837548;
		public static final int afc_item_file = 2130837549;
		public static final int afc_item_folder = 2130837550;
		public static final int afc_selector_button_create_folder = 2130837551;
		public static final int afc_selector_button_folders_view_grid = 2130837552;
		public static final int afc_selector_button_folders_view_list = 2130837553;
		public static final int afc_selector_button_location_dark = 2130837554;
		public static final int afc_selector_button_navi_left = 2130837555;
		public static final int afc_selector_button_navi_right = 2130837556;
		public static final int afc_selector_button_ok_saveas = 2130837557;
		public static final int afc_selector_button_sort_as = 2130837558;
		public static final int afc_selector_button_sort_de = 2130837559;
		public static final int arrowup = 2130837560;
		public static final int bg_color_selector = 2130837561;
		public static final int blank = 2130837562;
		public static final int book = 2130837563;
		public static final int book_shelf_grid_rowbg = 2130837564;
		public static final int bookcellbg_gap_left = 2130837565;
		public static final int bookcellbg_gap_right = 2130837566;
		public static final int bookcellrow_button_textcolor_selector = 2130837567;
		public static final int bookcellrow_textcolor_selector = 2130837568;
		public static final int bookdetail_button_textcolor_selector = 2130837569;
		public static final int bookdetail_textcolor_selector = 2130837570;
		public static final int bookdetailpromotion_background = 2130837571;
		public static final int bookdetails_follow = 2130837572;
		public static final int bookdetails_follow_tablet = 2130837573;
		public static final int bookdetails_follow_th = 2130837574;
		public static final int bookdetails_followbutton = 2130837575;
		public static final int bookdetails_unfollow = 2130837576;
		public static final int bookdetails_unfollow_tablet = 2130837577;
		public static final int bookdetails_unfollow_th = 2130837578;
		public static final int bookdetails_unfollowbutton = 2130837579;
		public static final int bookshelf_bg = 2130837580;
		public static final int border_button_round_corner = 2130837581;
		public static final int border_button_round_corner_default = 2130837582;
		public static final int border_button_round_corner_disabled = 2130837583;
		public static final int border_button_round_corner_selected = 2130837584;
		public static final int border_dialog_eink = 2130837585;
		public static final int border_shape_eink = 2130837586;
		public static final int btn_login_base = 2130837587;
		public static final int btn_login_disable = 2130837588;
		public static final int btn_login_hover = 2130837589;
		public static final int btn_login_press = 2130837590;
		public static final int buffet_badge = 2130837591;
		public static final int busy = 2130837592;
		public static final int button_background = 2130837593;
		public static final int button_bg = 2130837594;
		public static final int button_line_login = 2130837595;
		public static final int button_no_bg_textcolor_selector = 2130837596;
		public static final int button_no_bg_textcolor_selector_warning = 2130837597;
		public static final int button_normal = 2130837598;
		public static final int button_pressed = 2130837599;
		public static final int button_round_corner = 2130837600;
		public static final int button_round_corner_default = 2130837601;
		public static final int button_round_corner_disabled = 2130837602;
		public static final int button_round_corner_login = 2130837603;
		public static final int button_round_corner_login_default = 2130837604;
		public static final int button_round_corner_login_disabled = 2130837605;
		public static final int button_round_corner_login_selected = 2130837606;
		public static final int button_round_corner_selected = 2130837607;
		public static final int button_round_corner_textcolor_selector = 2130837608;
		public static final int button_round_corner_white = 2130837609;
		public static final int button_round_corner_white_default = 2130837610;
		public static final int button_round_corner_white_disabled = 2130837611;
		public static final int button_round_corner_white_selected = 2130837612;
		public static final int buttontextcolor = 2130837613;
		public static final int buy_button = 2130837614;
		public static final int buybutton = 2130837615;
		public static final int buybutton2 = 2130837616;
		public static final int cart = 2130837617;
		public static final int cell_back_ipad_light_v3 = 2130837618;
		public static final int cell_back_ipad_light_v3_click = 2130837619;
		public static final int cell_back_ipad_light_v3_odd = 2130837620;
		public static final int checkedradiobutton = 2130837621;
		public static final int choosetheme_img = 2130837622;
		public static final int chula_shelf_bg = 2130837623;
		public static final int clickarea = 2130837624;
		public static final int collection_item_background = 2130837625;
		public static final int collection_item_one = 2130837626;
		public static final int com_facebook_button_blue = 2130837627;
		public static final int com_facebook_button_blue_focused = 2130837628;
		public static final int com_facebook_button_blue_normal = 2130837629;
		public static final int com_facebook_button_blue_pressed = 2130837630;
		public static final int com_facebook_button_check = 2130837631;
		public static final int com_facebook_button_check_off = 2130837632;
		public static final int com_facebook_button_check_on = 2130837633;
		public static final int com_facebook_button_grey_focused = 2130837634;
		public static final int com_facebook_button_grey_normal = 2130837635;
		public static final int com_facebook_button_grey_pressed = 2130837636;
		public static final int com_facebook_button_like = 2130837637;
		public static final int com_facebook_button_like_background = 2130837638;
		public static final int com_facebook_button_like_background_selected = 2130837639;
		public static final int com_facebook_button_like_icon = 2130837640;
		public static final int com_facebook_button_like_icon_selected = 2130837641;
		public static final int com_facebook_button_like_pressed = 2130837642;
		public static final int com_facebook_button_like_selected = 2130837643;
		public static final int com_facebook_close = 2130837644;
		public static final int com_facebook_inverse_icon = 2130837645;
		public static final int com_facebook_list_divider = 2130837646;
		public static final int com_facebook_list_section_header_background = 2130837647;
		public static final int com_facebook_loginbutton_silver = 2130837648;
		public static final int com_facebook_logo = 2130837649;
		public static final int com_facebook_picker_default_separator_color = 2130838150;
		public static final int com_facebook_picker_item_background = 2130837650;
		public static final int com_facebook_picker_list_focused = 2130837651;
		public static final int com_facebook_picker_list_longpressed = 2130837652;
		public static final int com_facebook_picker_list_pressed = 2130837653;
		public static final int com_facebook_picker_list_selector = 2130837654;
		public static final int com_facebook_picker_list_selector_background_transition = 2130837655;
		public static final int com_facebook_picker_list_selector_disabled = 2130837656;
		public static final int com_facebook_picker_magnifier = 2130837657;
		public static final int com_facebook_picker_top_button = 2130837658;
		public static final int com_facebook_place_default_icon = 2130837659;
		public static final int com_facebook_profile_default_icon = 2130837660;
		public static final int com_facebook_profile_picture_blank_portrait = 2130837661;
		public static final int com_facebook_profile_picture_blank_square = 2130837662;
		public static final int com_facebook_tooltip_black_background = 2130837663;
		public static final int com_facebook_tooltip_black_bottomnub = 2130837664;
		public static final int com_facebook_tooltip_black_topnub = 2130837665;
		public static final int com_facebook_tooltip_black_xout = 2130837666;
		public static final int com_facebook_tooltip_blue_background = 2130837667;
		public static final int com_facebook_tooltip_blue_bottomnub = 2130837668;
		public static final int com_facebook_tooltip_blue_topnub = 2130837669;
		public static final int com_facebook_tooltip_blue_xout = 2130837670;
		public static final int com_facebook_top_background = 2130837671;
		public static final int com_facebook_top_button = 2130837672;
		public static final int com_facebook_usersettingsfragment_background_gradient = 2130837673;
		public static final int common_full_open_on_phone = 2130837674;
		public static final int common_ic_googleplayservices = 2130837675;
		public static final int common_signin_btn_icon_dark = 2130837676;
		public static final int common_signin_btn_icon_disabled_dark = 2130837677;
		public static final int common_signin_btn_icon_disabled_focus_dark = 2130837678;
		public static final int common_signin_btn_icon_disabled_focus_light = 2130837679;
		public static final int common_signin_btn_icon_disabled_light = 2130837680;
		public static final int common_signin_btn_icon_focus_dark = 2130837681;
		public static final int common_signin_btn_icon_focus_light = 2130837682;
		public static final int common_signin_btn_icon_light = 2130837683;
		public static final int common_signin_btn_icon_normal_dark = 2130837684;
		public static final int common_signin_btn_icon_normal_light = 2130837685;
		public static final int common_signin_btn_icon_pressed_dark = 2130837686;
		public static final int common_signin_btn_icon_pressed_light = 2130837687;
		public static final int common_signin_btn_text_dark = 2130837688;
		public static final int common_signin_btn_text_disabled_dark = 2130837689;
		public static final int common_signin_btn_text_disabled_focus_dark = 2130837690;
		public static final int common_signin_btn_text_disabled_focus_light = 2130837691;
		public static final int common_signin_btn_text_disabled_light = 2130837692;
		public static final int common_signin_btn_text_focus_dark = 2130837693;
		public static final int common_signin_btn_text_focus_light = 2130837694;
		public static final int common_signin_btn_text_light = 2130837695;
		public static final int common_signin_btn_text_normal_dark = 2130837696;
		public static final int common_signin_btn_text_normal_light = 2130837697;
		public static final int common_signin_btn_text_pressed_dark = 2130837698;
		public static final int common_signin_btn_text_pressed_light = 2130837699;
		public static final int cursor_color = 2130837700;
		public static final int custom_radio_button = 2130837701;
		public static final int darkdenim3 = 2130837702;
		public static final int default_text_color_selector = 2130837703;
		public static final int drag_icon = 2130837704;
		public static final int drawer_shadow = 2130837705;
		public static final int drop_shadow = 2130837706;
		public static final int drop_shadow2 = 2130837707;
		public static final int drop_shadow3 = 2130837708;
		public static final int dropdown = 2130837709;
		public static final int dropdown_normal = 2130837710;
		public static final int dropdown_pressed = 2130837711;
		public static final int dropdown_selected = 2130837712;
		public static final int editbutton_disabled = 2130837713;
		public static final int editbutton_selected = 2130837714;
		public static final int editbutton_unselected = 2130837715;
		public static final int editcollectionbutton = 2130837716;
		public static final int edittext_background = 2130837717;
		public static final int edittext_cursor = 2130837718;
		public static final int edittext_normal = 2130837719;
		public static final int edittext_pressed = 2130837720;
		public static final int eink_edittext_background = 2130837721;
		public static final int eink_edittext_background_default = 2130837722;
		public static final int eink_edittext_background_disabled = 2130837723;
		public static final int eink_edittext_background_selected = 2130837724;
		public static final int einkbutton_round_corner_login = 2130837725;
		public static final int einkcustom_radio_button = 2130837726;
		public static final int einkiconhandleftnew = 2130837727;
		public static final int einkiconhandrightnew = 2130837728;
		public static final int einkiconmodelandscape = 2130837729;
		public static final int einkiconmodemoon = 2130837730;
		public static final int einkiconmodeportrait = 2130837731;
		public static final int einkiconmodesun = 2130837732;
		public static final int einkslider = 2130837733;
		public static final int einktogglebuttontextcolor = 2130837734;
		public static final int expire_badge = 2130837735;
		public static final int facebook_logo = 2130837736;
		public static final int fbreader = 2130837737;
		public static final int fbreader_bw = 2130837738;
		public static final int firstbutton = 2130837739;
		public static final int firstbuttonclicked = 2130837740;
		public static final int firstbuttondefault = 2130837741;
		public static final int firstpage = 2130837742;
		public static final int follow_button_en = 2130837743;
		public static final int follow_button_th = 2130837744;
		public static final int followbtn = 2130837745;
		public static final int gotomarket = 2130837746;
		public static final int header_line_dialog_eink = 2130837747;
		public static final int hint_show_drawer = 2130837748;
		public static final int ic_add = 2130837749;
		public static final int ic_adult_only = 2130837750;
		public static final int ic_arrow_back_grey600 = 2130837751;
		public static final int ic_arrow_back_pressed = 2130837752;
		public static final int ic_arrow_back_white = 2130837753;
		public static final int ic_arrow_forward_grey600 = 2130837754;
		public static final int ic_arrow_forward_pressed = 2130837755;
		public static final int ic_arrow_forward_white = 2130837756;
		public static final int ic_arrow_left = 2130837757;
		public static final int ic_arrow_right = 2130837758;
		public static final int ic_backfrompack_button = 0x7f0200ff;
		public static final int ic_bookmark_outline_pressed = 0x7f020100;
		public static final int ic_bookmark_outline_white = 0x7f020101;
		public static final int ic_button = 0x7f020102;
		public static final int ic_button_facebook = 0x7f020103;
		public static final int ic_button_line = 0x7f020104;
		public static final int ic_camera = 0x7f020105;
		public static final int ic_cancel = 0x7f020106;
		public static final int ic_check = 0x7f020107;
		public static final int ic_close = 0x7f020108;
		public static final int ic_close_comment_dialog = 0x7f020109;
		public static final int ic_close_large_pressed = 0x7f02010a;
		public static final int ic_close_large_white = 0x7f02010b;
		public static final int ic_close_pressed = 0x7f02010c;
		public static final int ic_close_white = 0x7f02010d;
		public static final int ic_content_copy_pressed = 0x7f02010e;
		public static final int ic_content_copy_white = 0x7f02010f;
		public static final int ic_delete = 0x7f020110;
		public static final int ic_delete_tmp = 0x7f020111;
		public static final int ic_dropdown = 0x7f020112;
		public static final int ic_eink_close = 0x7f020113;
		public static final int ic_eink_five_page_refresh = 0x7f020114;
		public static final int ic_eink_magnifying_glass = 0x7f020115;
		public static final int ic_eink_move_down = 0x7f020116;
		public static final int ic_eink_move_next_page = 0x7f020117;
		public static final int ic_eink_move_previous_page = 0x7f020118;
		public static final int ic_eink_move_up = 0x7f020119;
		public static final int ic_eink_radio_button_off = 0x7f02011a;
		public static final int ic_eink_radio_button_on = 0x7f02011b;
		public static final int ic_eink_refresh_page = 0x7f02011c;
		public static final int ic_eink_zoom_select = 0x7f02011d;
		public static final int ic_filter = 0x7f02011e;
		public static final int ic_launcher = 0x7f02011f;
		public static final int ic_list = 0x7f020120;
		public static final int ic_list_buy = 0x7f020121;
		public static final int ic_list_download = 0x7f020122;
		public static final int ic_list_downloading = 0x7f020123;
		public static final int ic_list_flag = 0x7f020124;
		public static final int ic_list_group_closed = 0x7f020125;
		public static final int ic_list_group_empty = 0x7f020126;
		public static final int ic_list_group_open = 0x7f020127;
		public static final int ic_list_library_author = 0x7f020128;
		public static final int ic_list_library_authors = 0x7f020129;
		public static final int ic_list_library_basket = 0x7f02012a;
		public static final int ic_list_library_book = 0x7f02012b;
		public static final int ic_list_library_books = 0x7f02012c;
		public static final int ic_list_library_favorites = 0x7f02012d;
		public static final int ic_list_library_folder = 0x7f02012e;
		public static final int ic_list_library_permission_denied = 0x7f02012f;
		public static final int ic_list_library_recent = 0x7f020130;
		public static final int ic_list_library_search = 0x7f020131;
		public static final int ic_list_library_tag = 0x7f020132;
		public static final int ic_list_library_tags = 0x7f020133;
		public static final int ic_list_library_zip = 0x7f020134;
		public static final int ic_list_plus = 0x7f020135;
		public static final int ic_lock_close_local_x = 0x7f020136;
		public static final int ic_lock_open_local_x = 0x7f020137;
		public static final int ic_magnifying_glass = 0x7f020138;
		public static final int ic_magnifying_glass2 = 0x7f020139;
		public static final int ic_meb = 0x7f02013a;
		public static final int ic_menu_add = 0x7f02013b;
		public static final int ic_menu_bookmarks = 0x7f02013c;
		public static final int ic_menu_day = 0x7f02013d;
		public static final int ic_menu_exit = 0x7f02013e;
		public static final int ic_menu_filter = 0x7f02013f;
		public static final int ic_menu_library = 0x7f020140;
		public static final int ic_menu_networklibrary = 0x7f020141;
		public static final int ic_menu_night = 0x7f020142;
		public static final int ic_menu_refresh = 0x7f020143;
		public static final int ic_menu_search = 0x7f020144;
		public static final int ic_menu_toc = 0x7f020145;
		public static final int ic_play_pause = 0x7f020146;
		public static final int ic_plusone_medium_off_client = 0x7f020147;
		public static final int ic_plusone_small_off_client = 0x7f020148;
		public static final int ic_plusone_standard_off_client = 0x7f020149;
		public static final int ic_plusone_tall_off_client = 0x7f02014a;
		public static final int ic_searchfrom = 0x7f02014b;
		public static final int ic_searchoption = 0x7f02014c;
		public static final int ic_searchorderbydate = 0x7f02014d;
		public static final int ic_searchorderbydesc = 0x7f02014e;
		public static final int ic_seeall_book = 0x7f02014f;
		public static final int ic_seeall_book_th = 0x7f020150;
		public static final int ic_seeall_magazine = 0x7f020151;
		public static final int ic_seeall_magazine_th = 0x7f020152;
		public static final int ic_select_category = 0x7f020153;
		public static final int ic_share_pressed = 0x7f020154;
		public static final int ic_share_white = 0x7f020155;
		public static final int ic_shopping_cart = 0x7f020156;
		public static final int ic_sortby_author = 0x7f020157;
		public static final int ic_sortby_author_black = 0x7f020158;
		public static final int ic_sortby_author_eink = 0x7f020159;
		public static final int ic_sortby_category = 0x7f02015a;
		public static final int ic_sortby_category_black = 0x7f02015b;
		public static final int ic_sortby_category_eink = 0x7f02015c;
		public static final int ic_sortby_publisher = 0x7f02015d;
		public static final int ic_sortby_publisher_black = 0x7f02015e;
		public static final int ic_sortby_publisher_eink = 0x7f02015f;
		public static final int ic_sortby_recent = 0x7f020160;
		public static final int ic_sortby_recent_black = 0x7f020161;
		public static final int ic_sortby_recent_eink = 0x7f020162;
		public static final int ic_sortby_title = 0x7f020163;
		public static final int ic_sortby_title_black = 0x7f020164;
		public static final int ic_sortby_title_eink = 0x7f020165;
		public static final int ic_sync = 0x7f020166;
		public static final int ic_tab_all = 0x7f020167;
		public static final int ic_tab_all_selected = 0x7f020168;
		public static final int ic_tab_all_unselected = 0x7f020169;
		public static final int ic_tab_apps = 0x7f02016a;
		public static final int ic_tab_archive = 0x7f02016b;
		public static final int ic_tab_archive_selected = 0x7f02016c;
		public static final int ic_tab_archive_unselected = 0x7f02016d;
		public static final int ic_tab_bestseller = 0x7f02016e;
		public static final int ic_tab_bestseller_selected = 0x7f02016f;
		public static final int ic_tab_bestseller_unselected = 0x7f020170;
		public static final int ic_tab_camera = 0x7f020171;
		public static final int ic_tab_camera_selected = 0x7f020172;
		public static final int ic_tab_camera_unselected = 0x7f020173;
		public static final int ic_tab_cat_selected = 0x7f020174;
		public static final int ic_tab_cat_unselected = 0x7f020175;
		public static final int ic_tab_categories = 0x7f020176;
		public static final int ic_tab_category = 0x7f020177;
		public static final int ic_tab_category_selected = 0x7f020178;
		public static final int ic_tab_category_unselected = 0x7f020179;
		public static final int ic_tab_contact = 0x7f02017a;
		public static final int ic_tab_contact_eink = 0x7f02017b;
		public static final int ic_tab_contact_selected = 0x7f02017c;
		public static final int ic_tab_contact_selected_eink = 0x7f02017d;
		public static final int ic_tab_contact_unselected = 0x7f02017e;
		public static final int ic_tab_contact_unselected_eink = 0x7f02017f;
		public static final int ic_tab_feature = 0x7f020180;
		public static final int ic_tab_feature_selected = 0x7f020181;
		public static final int ic_tab_feature_selected2 = 0x7f020182;
		public static final int ic_tab_feature_unselected = 0x7f020183;
		public static final int ic_tab_follow = 0x7f020184;
		public static final int ic_tab_follow_selected = 0x7f020185;
		public static final int ic_tab_follow_unselected = 0x7f020186;
		public static final int ic_tab_free = 0x7f020187;
		public static final int ic_tab_free_selected = 0x7f020188;
		public static final int ic_tab_free_unselected = 0x7f020189;
		public static final int ic_tab_hall = 0x7f02018a;
		public static final int ic_tab_hall_selected = 0x7f02018b;
		public static final int ic_tab_hall_unselected = 0x7f02018c;
		public static final int ic_tab_hit = 0x7f02018d;
		public static final int ic_tab_hit_selected = 0x7f02018e;
		public static final int ic_tab_hit_unselected = 0x7f02018f;
		public static final int ic_tab_my_follow = 0x7f020190;
		public static final int ic_tab_my_follow_list_selected = 0x7f020191;
		public static final int ic_tab_my_follow_list_unselected = 0x7f020192;
		public static final int ic_tab_my_wish_list = 0x7f020193;
		public static final int ic_tab_my_wish_list_selected = 0x7f020194;
		public static final int ic_tab_my_wish_list_unselected = 0x7f020195;
		public static final int ic_tab_mycloud = 0x7f020196;
		public static final int ic_tab_mycloud_eink = 0x7f020197;
		public static final int ic_tab_mycloud_selected = 0x7f020198;
		public static final int ic_tab_mycloud_selected_eink = 0x7f020199;
		public static final int ic_tab_mycloud_unselected = 0x7f02019a;
		public static final int ic_tab_mycloud_unselected_eink = 0x7f02019b;
		public static final int ic_tab_mylist_selected = 0x7f02019c;
		public static final int ic_tab_mylist_unselected = 0x7f02019d;
		public static final int ic_tab_myshelf = 0x7f02019e;
		public static final int ic_tab_myshelf_eink = 0x7f02019f;
		public static final int ic_tab_myshelf_selected = 0x7f0201a0;
		public static final int ic_tab_myshelf_selected2 = 0x7f0201a1;
		public static final int ic_tab_myshelf_selected_eink = 0x7f0201a2;
		public static final int ic_tab_myshelf_unselected = 0x7f0201a3;
		public static final int ic_tab_myshelf_unselected_eink = 0x7f0201a4;
		public static final int ic_tab_new = 0x7f0201a5;
		public static final int ic_tab_new_selected = 0x7f0201a6;
		public static final int ic_tab_new_unselected = 0x7f0201a7;
		public static final int ic_tab_paid = 0x7f0201a8;
		public static final int ic_tab_paid_selected = 0x7f0201a9;
		public static final int ic_tab_paid_unselected = 0x7f0201aa;
		public static final int ic_tab_promotion = 0x7f0201ab;
		public static final int ic_tab_promotion_selected = 0x7f0201ac;
		public static final int ic_tab_promotion_unselected = 0x7f0201ad;
		public static final int ic_tab_publisher = 0x7f0201ae;
		public static final int ic_tab_publisher_selected = 0x7f0201af;
		public static final int ic_tab_publisher_unselected = 0x7f0201b0;
		public static final int ic_tab_publishers = 0x7f0201b1;
		public static final int ic_tab_publishers_selected = 0x7f0201b2;
		public static final int ic_tab_publishers_unselected = 0x7f0201b3;
		public static final int ic_tab_recommend = 0x7f0201b4;
		public static final int ic_tab_recommend_selected = 0x7f0201b5;
		public static final int ic_tab_recommend_unselected = 0x7f0201b6;
		public static final int ic_tab_series = 0x7f0201b7;
		public static final int ic_tab_series_selected = 0x7f0201b8;
		public static final int ic_tab_series_unselected = 0x7f0201b9;
		public static final int ic_tab_setting = 0x7f0201ba;
		public static final int ic_tab_setting_eink = 0x7f0201bb;
		public static final int ic_tab_setting_selected = 0x7f0201bc;
		public static final int ic_tab_setting_selected_eink = 0x7f0201bd;
		public static final int ic_tab_setting_unselected = 0x7f0201be;
		public static final int ic_tab_setting_unselected_eink = 0x7f0201bf;
		public static final int ic_tab_shelfwishlist = 0x7f0201c0;
		public static final int ic_tab_shelfwishlist_selected = 0x7f0201c1;
		public static final int ic_tab_shelfwishlist_unselected = 0x7f0201c2;
		public static final int ic_tab_web = 0x7f0201c3;
		public static final int ic_tab_web_selected = 0x7f0201c4;
		public static final int ic_tab_web_unselected = 0x7f0201c5;
		public static final int ic_tab_writers = 0x7f0201c6;
		public static final int ic_tab_writers_selected = 0x7f0201c7;
		public static final int ic_tab_writers_unselected = 0x7f0201c8;
		public static final int ic_the1card = 0x7f0201c9;
		public static final int ic_toggle_theone_score = 0x7f0201ca;
		public static final int ic_translate_pressed = 0x7f0201cb;
		public static final int ic_translate_white = 0x7f0201cc;
		public static final int icon = 0x7f0201cd;
		public static final int icon_redownload = 0x7f0201ce;
		public static final int icon_stopdownload = 0x7f0201cf;
		public static final int iconbookmark = 0x7f0201d0;
		public static final int iconcommentnew = 0x7f0201d1;
		public static final int iconhandleftnew = 0x7f0201d2;
		public static final int iconhandrightnew = 0x7f0201d3;
		public static final int iconmodedark = 0x7f0201d4;
		public static final int iconmodedoublepage = 0x7f0201d5;
		public static final int iconmodelandscape = 0x7f0201d6;
		public static final int iconmodemoon = 0x7f0201d7;
		public static final int iconmodeorientation = 0x7f0201d8;
		public static final int iconmodeportrait = 0x7f0201d9;
		public static final int iconmodesepia = 0x7f0201da;
		public static final int iconmodesinglepage = 0x7f0201db;
		public static final int iconmodesun = 0x7f0201dc;
		public static final int icontoc = 0x7f0201dd;
		public static final int iconviewasgrid_tmp = 0x7f0201de;
		public static final int iconviewaslist_tmp = 0x7f0201df;
		public static final int lastbutton = 0x7f0201e0;
		public static final int lastbuttonclicked = 0x7f0201e1;
		public static final int lastbuttondefault = 0x7f0201e2;
		public static final int layout_selector = 0x7f0201e3;
		public static final int limited_time_badge = 0x7f0201e4;
		public static final int link = 0x7f0201e5;
		public static final int link_default = 0x7f0201e6;
		public static final int link_pressed = 0x7f0201e7;
		public static final int link_selected = 0x7f0201e8;
		public static final int list_item_bg_color_1 = 0x7f0201e9;
		public static final int list_item_bg_color_2 = 0x7f0201ea;
		public static final int list_selector_normal = 0x7f0201eb;
		public static final int login_bg3 = 0x7f0201ec;
		public static final int login_facebook_button_large = 0x7f0201ed;
		public static final int login_facebook_button_small = 0x7f0201ee;
		public static final int login_logo_bg = 0x7f0201ef;
		public static final int login_logo_bgxl = 0x7f0201f0;
		public static final int main_logo_img_24 = 0x7f0201f1;
		public static final int meblogo = 0x7f0201f2;
		public static final int meblogodroid = 0x7f0201f3;
		public static final int meblogodroid_white = 0x7f0201f4;
		public static final int meblogodroidxl = 0x7f0201f5;
		public static final int meblogoeink = 0x7f0201f6;
		public static final int meblogoeinkxl = 0x7f0201f7;
		public static final int middlebutton = 0x7f0201f8;
		public static final int middlebuttonclicked = 0x7f0201f9;
		public static final int middlebuttonclicked2 = 0x7f0201fa;
		public static final int middlebuttondefault = 0x7f0201fb;
		public static final int mybook_button_textcolor_selector = 0x7f0201fc;
		public static final int mybook_spinnerliteitembgcolorselector = 0x7f0201fd;
		public static final int mybookbutton = 0x7f0201fe;
		public static final int mybookbutton_selected = 0x7f0201ff;
		public static final int mybookbutton_unselected = 0x7f020200;
		public static final int mybookcell_background = 0x7f020201;
		public static final int mybookheaderbarcenter = 0x7f020202;
		public static final int mybookheaderbarleft = 0x7f020203;
		public static final int mybookheaderbarright = 0x7f020204;
		public static final int naiin_logo = 0x7f020205;
		public static final int naiintabbar = 0x7f020206;
		public static final int new_badge1 = 0x7f020207;
		public static final int newcollection_disabled = 0x7f020208;
		public static final int newcollection_selected = 0x7f020209;
		public static final int newcollection_unselected = 0x7f02020a;
		public static final int newcollectionbutton = 0x7f02020b;
		public static final int nobook_bg = 0x7f02020c;
		public static final int page_num = 0x7f02020d;
		public static final int panel = 0x7f02020e;
		public static final int plugin_bookshelf = 0x7f02020f;
		public static final int plugin_calibre_server_integration = 0x7f020210;
		public static final int plugin_cbr = 0x7f020211;
		public static final int plugin_djvu = 0x7f020212;
		public static final int plugin_litres = 0x7f020213;
		public static final int plugin_pdf = 0x7f020214;
		public static final int plugin_tts_plus = 0x7f020215;
		public static final int popup = 0x7f020216;
		public static final int popup_back = 0x7f020217;
		public static final int popup_bookmark = 0x7f020218;
		public static final int popup_close = 0x7f020219;
		public static final int popup_close_large = 0x7f02021a;
		public static final int popup_copy = 0x7f02021b;
		public static final int popup_forward = 0x7f02021c;
		public static final int popup_share = 0x7f02021d;
		public static final int popup_translate = 0x7f02021e;
		public static final int popupdialogbgcolorselector = 0x7f02021f;
		public static final int promotionlist_background = 0x7f020220;
		public static final int promotionlist_background_pressed = 0x7f020221;
		public static final int radiogroup_bg = 0x7f020222;
		public static final int ratingbar_0 = 0x7f020223;
		public static final int ratingbar_0_5 = 0x7f020224;
		public static final int ratingbar_1 = 0x7f020225;
		public static final int ratingbar_1_5 = 0x7f020226;
		public static final int ratingbar_2 = 0x7f020227;
		public static final int ratingbar_2_5 = 0x7f020228;
		public static final int ratingbar_3 = 0x7f020229;
		public static final int ratingbar_3_5 = 0x7f02022a;
		public static final int ratingbar_4 = 0x7f02022b;
		public static final int ratingbar_4_5 = 0x7f02022c;
		public static final int ratingbar_5 = 0x7f02022d;
		public static final int relatebookbg = 0x7f02022e;
		public static final int relatebookbgand = 0x7f02022f;
		public static final int ribbon_award_store = 0x7f020230;
		public static final int ribbon_bestseller_store = 0x7f020231;
		public static final int ribbon_movie_store = 0x7f020232;
		public static final int ribbonaward = 0x7f020233;
		public static final int ribbonaward_small = 0x7f020234;
		public static final int ribbonbestseller = 0x7f020235;
		public static final int ribbonbestseller_small = 0x7f020236;
		public static final int ribbonmovie = 0x7f020237;
		public static final int ribbonmovie_small = 0x7f020238;
		public static final int round_corner_button_light = 0x7f020239;
		public static final int round_corner_button_light_clicked = 0x7f02023a;
		public static final int round_corner_button_light_default = 0x7f02023b;
		public static final int rounded_border = 0x7f02023c;
		public static final int rounded_conor_white = 0x7f02023d;
		public static final int rounded_edittext = 0x7f02023e;
		public static final int rounded_edittext_eink = 0x7f02023f;
		public static final int rounded_jumppage_eink = 0x7f020240;
		public static final int row_bg3 = 0x7f020241;
		public static final int row_button = 0x7f020242;
		public static final int row_button_odd = 0x7f020243;
		public static final int sample_badge = 0x7f020244;
		public static final int sataporn_logo = 0x7f020245;
		public static final int search = 0x7f020246;
		public static final int search_spinnerliteitembgcolorselector = 0x7f020247;
		public static final int searchoption_bg = 0x7f020248;
		public static final int segment_button = 0x7f020249;
		public static final int segment_grey = 0x7f02024a;
		public static final int segment_grey_focus = 0x7f02024b;
		public static final int segment_grey_press = 0x7f02024c;
		public static final int segment_radio_grey_left = 0x7f02024d;
		public static final int segment_radio_grey_left_focus = 0x7f02024e;
		public static final int segment_radio_grey_left_press = 0x7f02024f;
		public static final int segment_radio_grey_middle = 0x7f020250;
		public static final int segment_radio_grey_middle_focus = 0x7f020251;
		public static final int segment_radio_grey_middle_press = 0x7f020252;
		public static final int segment_radio_grey_right = 0x7f020253;
		public static final int segment_radio_grey_right_focus = 0x7f020254;
		public static final int segment_radio_grey_right_press = 0x7f020255;
		public static final int segment_radio_left = 0x7f020256;
		public static final int segment_radio_middle = 0x7f020257;
		public static final int segment_radio_right = 0x7f020258;
		public static final int segment_radio_white_left = 0x7f020259;
		public static final int segment_radio_white_left_focus = 0x7f02025a;
		public static final int segment_radio_white_left_press = 0x7f02025b;
		public static final int segment_radio_white_middle = 0x7f02025c;
		public static final int segment_radio_white_middle_focus = 0x7f02025d;
		public static final int segment_radio_white_middle_press = 0x7f02025e;
		public static final int segment_radio_white_right = 0x7f02025f;
		public static final int segment_radio_white_right_focus = 0x7f020260;
		public static final int segment_radio_white_right_press = 0x7f020261;
		public static final int segment_white = 0x7f020262;
		public static final int segment_white_focus = 0x7f020263;
		public static final int selector_bookdetailpromotion_background = 0x7f020264;
		public static final int selector_card_background = 0x7f020265;
		public static final int separator = 0x7f020266;
		public static final int series_issue_background = 0x7f020267;
		public static final int shelf_banner_img_39 = 0x7f020268;
		public static final int shelf_banner_img_test = 0x7f020269;
		public static final int shelf_headerbar_bg = 0x7f02026a;
		public static final int shelf_overlay_img = 0x7f02026b;
		public static final int shelfbackground = 0x7f02026c;
		public static final int shelfbanner = 0x7f02026d;
		public static final int shelfbanner2 = 0x7f02026e;
		public static final int shopping_cart2 = 0x7f02026f;
		public static final int singlebutton = 0x7f020270;
		public static final int singlebuttonclicked = 0x7f020271;
		public static final int singlebuttondefault = 0x7f020272;
		public static final int slider = 0x7f020273;
		public static final int spinner = 0x7f020274;
		public static final int store_book_list_cell_row_background = 0x7f020275;
		public static final int switch_off = 0x7f020276;
		public static final int switch_on = 0x7f020277;
		public static final int tab_footer_bg = 0x7f020278;
		public static final int tabsection_label_nobg_color = 0x7f020279;
		public static final int tabtabel_no_bg_textcolor_selector = 0x7f02027a;
		public static final int tabtabel_no_bg_textcolor_selector_eink = 0x7f02027b;
		public static final int text_color_selector = 0x7f02027c;
		public static final int theonescore = 0x7f02027d;
		public static final int theonescore_container = 0x7f02027e;
		public static final int tiled_background = 0x7f02027f;
		public static final int togglebuttontextcolor = 0x7f020280;
		public static final int transperent_color = 0x7f020287;
		public static final int unchekedradiobutton = 0x7f020281;
		public static final int underline_grey = 0x7f020282;
		public static final int unfollow_button_en = 0x7f020283;
		public static final int unfollow_button_th = 0x7f020284;
		public static final int update_badge1 = 0x7f020285;
	}
    public static final class anim {
        public static final int cycle5 = 2130968576;
        public static final int nothing = 2130968577;
        public static final int shake = 2130968578;
        public static final int slide_up = 2130968579;
	}
    public static final class array {
        public static final int category_sort_option = 2131361792;
        public static final int filter_menu = 2131361793;
        public static final int filter_menu_th = 2131361794;
        public static final int search_from = 2131361795;
        public static final int search_order = 2131361796;
        public static final int search_price = 2131361797;
        public static final int search_sort = 2131361798;
        public static final int setting_menu = 2131361799;
        public static final int setting_menu_guest = 2131361800;
        public static final int sort_menu = 2131361801;
        public static final int sort_menu_magazine = 2131361802;
	}
    public static final class attr {
        public static final int auxiliary_view_position = 2130772012;
        public static final int background_color = 2130771998;
        public static final int centered = 2130771968;
        public static final int circleCrop = 2130771997;
        public static final int click_remove_id = 2130771993;
        public static final int collapsed_height = 2130771977;
        public static final int confirm_logout = 2130772014;
        public static final int corner_radius = 2130772001;
        public static final int disable_background_color = 2130772000;
        public static final int done_button_background = 2130772024;
        public static final int done_button_text = 2130772022;
        public static final int drag_enabled = 2130771987;
        public static final int drag_handle_id = 2130771991;
        public static final int drag_scroll_start = 2130771978;
        public static final int drag_start_mode = 2130771990;
        public static final int drop_animation_duration = 2130771986;
        public static final int extra_fields = 2130772019;
        public static final int fetch_user_info = 2130772015;
        public static final int fillColor = 2130771972;
        public static final int fling_handle_id = 2130771992;
        public static final int float_alpha = 2130771983;
        public static final int float_background_color = 2130771980;
        public static final int foreground_color = 2130772009;
        public static final int horizontal_alignment = 2130772013;
        public static final int imageAspectRatio = 2130771996;
        public static final int imageAspectRatioAdjust = 2130771995;
        public static final int is_cropped = 2130772030;
        public static final int login_text = 2130772016;
        public static final int logout_text = 2130772017;
        public static final int max_drag_scroll_speed = 2130771979;
        public static final int multi_select = 2130772008;
        public static final int object_id = 2130772010;
        public static final int pageColor = 2130771973;
        public static final int preset_size = 2130772029;
        public static final int pressed_background_color = 2130771999;
        public static final int radius = 2130771974;
        public static final int radius_in_meters = 2130772025;
        public static final int remove_animation_duration = 2130771985;
        public static final int remove_enabled = 2130771989;
        public static final int remove_mode = 2130771981;
        public static final int results_limit = 2130772026;
        public static final int search_text = 2130772027;
        public static final int selectedColor = 2130771969;
        public static final int show_pictures = 2130772018;
        public static final int show_search_box = 2130772028;
        public static final int show_title_bar = 2130772020;
        public static final int slide_shuffle_speed = 2130771984;
        public static final int snap = 2130771975;
        public static final int sort_enabled = 2130771988;
        public static final int strokeColor = 2130771976;
        public static final int strokeWidth = 2130771970;
        public static final int style = 2130772011;
        public static final int title_bar_background = 2130772023;
        public static final int title_text = 2130772021;
        public static final int track_drag_sort = 2130771982;
        public static final int unselectedColor = 2130771971;
        public static final int use_default_controller = 2130771994;
        public static final int vpiCirclePageIndicatorStyle = 2130772002;
        public static final int vpiIconPageIndicatorStyle = 2130772003;
        public static final int vpiLinePageIndicatorStyle = 2130772004;
        public static final int vpiTabPageIndicatorStyle = 2130772006;
        public static final int vpiTitlePageIndicatorStyle = 2130772005;
        public static final int vpiUnderlinePageIndicatorStyle = 2130772007;
	}
    public static final class bool {
        public static final int afc_pkey_display_remember_last_location_def = 2131427328;
        public static final int afc_pkey_display_show_time_for_old_days_def = 2131427329;
        public static final int afc_pkey_display_show_time_for_old_days_this_year_def = 2131427330;
        public static final int afc_pkey_display_sort_ascending_def = 2131427331;
        public static final int default_circle_indicator_centered = 2131427332;
        public static final int default_circle_indicator_snap = 2131427333;
	}
    public static final class color {
        public static final int actiontextviewbgcolor = 2131492864;
        public static final int actiontextviewbgcolor_focused = 2131492865;
        public static final int actiontextviewtextcolor = 2131492866;
        public static final int addcoomentbgcolor = 2131492867;
        public static final int afc_border_line_dark = 2131492868;
        public static final int app_theme_background_color = 2131492869;
        public static final int app_theme_card_bg_color = 2131492870;
        public static final int app_theme_login_text_color = 2131492871;
        public static final int app_theme_main_color = 2131492872;
        public static final int app_theme_main_text_color = 2131492873;
        public static final int app_theme_shelf_background_color = 2131492874;
        public static final int app_theme_shelf_color = 2131492875;
        public static final int app_theme_shelf_hint_color = 2131492876;
        public static final int app_theme_shelf_text_color = 2131492877;
        public static final int app_theme_text_color = 2131492878;
        public static final int app_theme_text_color_highlight = 2131492879;
        public static final int app_theme_yousave_view_color = 2131492880;
        public static final int bannerbgcolor = 2131492881;
        public static final int bar = 2131492882;
        public static final int black = 2131492883;
        public static final int blue = 2131492884;
        public static final int bluehnc = 2131492885;
        public static final int blueics = 2131492886;
        public static final int bookcellbg_gap_left = 2131492887;
        public static final int bookcellbg_gap_left_click = 2131492888;
        public static final int bookcellbg_gap_right = 2131492889;
        public static final int bookcellbg_gap_right_click = 2131492890;
        public static final int bookcellrowbuttontextcolor_default = 2131492891;
        public static final int bookcellrowbuttontextcolor_disabled = 2131492892;
        public static final int bookcellrowbuttontextcolor_focused = 2131492893;
        public static final int bookcellrowtextcolor = 2131492894;
        public static final int bookcellrowtextcolor_focused = 2131492895;
        public static final int bookcellrowtextcolor_highlight = 2131492896;
        public static final int bookcellrowtextcolor_highlight_v11 = 2131492897;
        public static final int bookdetail_promotionTextColor = 2131492898;
        public static final int bookdetailbgcolor = 2131492899;
        public static final int button_no_bg_text_color_default = 2131492900;
        public static final int button_no_bg_text_color_disabled = 2131492901;
        public static final int button_no_bg_text_color_selected = 2131492902;
        public static final int button_no_bg_text_color_warning_default = 2131492903;
        public static final int button_no_bg_text_color_warning_disabled = 2131492904;
        public static final int button_no_bg_text_color_warning_selected = 2131492905;
        public static final int buttonaddcommenttextcolor = 2131492906;
        public static final int buttonaddcommenttextcolor_highlight = 2131492907;
        public static final int buttontextcolor_default = 2131492908;
        public static final int buttontextcolor_edit_delete_follow = 2131492909;
        public static final int buttontextcolor_focused = 2131492910;
        public static final int buttontextcolor_on_bookcell_bg = 2131492911;
        public static final int buttontextcolor_on_bookdetail_bg = 2131492912;
        public static final int buttontextcolor_on_login_bg = 2131492913;
        public static final int buttontextcolor_on_login_bg_highlight = 2131492914;
        public static final int buttontextcolor_on_login_bg_highlight_v11 = 2131492915;
        public static final int canvas = 2131492916;
        public static final int com_facebook_blue = 2131492917;
        public static final int com_facebook_likeboxcountview_border_color = 2131492918;
        public static final int com_facebook_likeboxcountview_text_color = 2131492919;
        public static final int com_facebook_likebutton_text_color = 2131492920;
        public static final int com_facebook_likeview_text_color = 2131492921;
        public static final int com_facebook_loginview_text_color = 2131492922;
        public static final int com_facebook_picker_search_bar_background = 2131492923;
        public static final int com_facebook_picker_search_bar_text = 2131492924;
        public static final int com_facebook_usersettingsfragment_connected_shadow_color = 2131492925;
        public static final int com_facebook_usersettingsfragment_connected_text_color = 2131492926;
        public static final int com_facebook_usersettingsfragment_not_connected_text_color = 2131492927;
        public static final int commentbgcolor = 2131492928;
        public static final int commentshadowcolor = 2131492929;
        public static final int commenttextcolor = 2131492930;
        public static final int commenttextcolor_highlight = 2131492931;
        public static final int commenttextcolor_highlight_v11 = 2131492932;
        public static final int common_action_bar_splitter = 2131492933;
        public static final int common_signin_btn_dark_text_default = 2131492934;
        public static final int common_signin_btn_dark_text_disabled = 2131492935;
        public static final int common_signin_btn_dark_text_focused = 2131492936;
        public static final int common_signin_btn_dark_text_pressed = 2131492937;
        public static final int common_signin_btn_default_background = 2131492938;
        public static final int common_signin_btn_light_text_default = 2131492939;
        public static final int common_signin_btn_light_text_disabled = 2131492940;
        public static final int common_signin_btn_light_text_focused = 2131492941;
        public static final int common_signin_btn_light_text_pressed = 2131492942;
        public static final int common_signin_btn_text_dark = 2131493107;
        public static final int common_signin_btn_text_light = 2131493108;
        public static final int cubtheme = 2131492943;
        public static final int datepickerbgcolor = 2131492944;
        public static final int default_circle_indicator_fill_color = 2131492945;
        public static final int default_circle_indicator_page_color = 2131492946;
        public static final int default_circle_indicator_stroke_color = 2131492947;
        public static final int defaulttextcolor = 2131492948;
        public static final int disabled_color = 2131492949;
        public static final int disabletextcolor = 2131492950;
        public static final int dividercolor = 2131492951;
        public static final int edittextaddcommenttextcolor = 2131492952;
        public static final int edittextbgcolor = 2131492953;
        public static final int edittextbgcolor_2 = 2131492954;
        public static final int edittextbgcolor_on_login_bg = 2131492955;
        public static final int edittexthintcolor_on_bookcell_bg = 2131492956;
        public static final int edittexthintcolor_on_bookdetail_bg = 2131492957;
        public static final int edittexthintcolor_on_login_bg = 2131492958;
        public static final int edittexthinttextcolor = 2131492959;
        public static final int edittexttextcolor = 2131492960;
        public static final int edittexttextcolor_on_bookcell_bg = 2131492961;
        public static final int edittexttextcolor_on_bookdetail_bg = 2131492962;
        public static final int edittexttextcolor_on_login_bg = 2131492963;
        public static final int edittexttextcolor_on_login_bg_highlight = 2131492964;
        public static final int epubchangechapterbgcolor = 2131492965;
        public static final int epubfontrowbgcolor = 2131492966;
        public static final int epubfontrowtextcolor = 2131492967;
        public static final int epublistviewdialogbgcolor = 2131492968;
        public static final int epubtitletextcolor = 2131492969;
        public static final int epubviewerbgcolor = 2131492970;
        public static final int epubviewertextcolor = 2131492971;
        public static final int followbuttontextcolor = 2131492972;
        public static final int followbuttontextcolor_follow = 2131492973;
        public static final int followbuttontextcolor_follow_v11 = 2131492974;
        public static final int followbuttontextcolor_unfollow = 2131492975;
        public static final int followbuttontextcolor_unfollow_v11 = 2131492976;
        public static final int followlist_type_textcolor = 2131492977;
        public static final int footnotetextcolor = 2131492978;
        public static final int gray = 2131492979;
        public static final int greendroid = 2131492980;
        public static final int greenics = 2131492981;
        public static final int grey = 2131492982;
        public static final int header_gradient_center = 2131492983;
        public static final int header_gradient_end = 2131492984;
        public static final int header_gradient_start = 2131492985;
        public static final int headerbarcolor = 2131492986;
        public static final int headertextcolor = 2131492987;
        public static final int headertextshadowcolor = 2131492988;
        public static final int light_blue = 2131492989;
        public static final int light_gray = 2131492990;
        public static final int lightgreen = 2131492991;
        public static final int mainbgcolor = 2131492992;
        public static final int mainbgcolor_v11 = 2131492993;
        public static final int maintabviewbuttontextcolor = 2131492994;
        public static final int maintabviewheaderbarcolor = 2131492995;
        public static final int maintabviewheadertextcolor = 2131492996;
        public static final int maintabviewtabhostbgcolor = 2131492997;
        public static final int mybookbuttontextcolor_default = 2131492998;
        public static final int mybookbuttontextcolor_disabled = 2131492999;
        public static final int mybookbuttontextcolor_focused = 2131493000;
        public static final int mybookedittexthintcolor = 2131493001;
        public static final int mybookedittexttextcolor = 2131493002;
        public static final int mybookheaderbarbgcolor = 2131493003;
        public static final int mybookheaderbartextcolor = 2131493004;
        public static final int mybooktabhostbgcolor = 2131493005;
        public static final int mybooktogglesortbarcolor = 2131493006;
        public static final int mycartbgcolor = 2131493007;
        public static final int mycartbuttontextcolor = 2131493008;
        public static final int mycartheaderbarcolor = 2131493009;
        public static final int mycartheadertextcolor = 2131493010;
        public static final int mycarttextcolor = 2131493011;
        public static final int mycarttextcolor_highlight = 2131493012;
        public static final int mycarttextcolor_highlight_v11 = 2131493013;
        public static final int mycarttextshadowcolor = 2131493014;
        public static final int passcodelock_background = 2131493015;
        public static final int passcodelock_button_background_color = 2131493016;
        public static final int passcodelock_button_text_color = 2131493017;
        public static final int passcodelock_field_background_color = 2131493018;
        public static final int passcodelock_field_hint_text_color = 2131493019;
        public static final int passcodelock_field_text_color = 2131493020;
        public static final int passcodelock_prompt_text_color = 2131493021;
        public static final int popupdialogbgcolor = 2131493022;
        public static final int popupdialogtextcolor = 2131493023;
        public static final int primary = 2131493024;
        public static final int primary_dark = 2131493025;
        public static final int promotioncellrow_priceTextColor = 2131493026;
        public static final int promotionlayoutcolor = 2131493027;
        public static final int promotionpoint_textcolor = 2131493028;
        public static final int radio_colors = 2131493109;
        public static final int radiogroup_bg_color = 2131493029;
        public static final int radiogroup_text_color = 2131493030;
        public static final int red = 2131493031;
        public static final int round_corner_button_color_default = 2131493032;
        public static final int round_corner_button_color_disabled = 2131493033;
        public static final int round_corner_button_color_selected = 2131493034;
        public static final int round_corner_button_login_color_default = 2131493035;
        public static final int round_corner_button_login_color_disabled = 2131493036;
        public static final int round_corner_button_login_color_selected = 2131493037;
        public static final int round_corner_button_text_color_default = 2131493038;
        public static final int round_corner_button_text_color_disabled = 2131493039;
        public static final int round_corner_button_text_color_selected = 2131493040;
        public static final int scanneredittexthintcolor = 2131493041;
        public static final int scanneredittexttextcolor = 2131493042;
        public static final int scannerheaderbgcolor = 2131493043;
        public static final int scannertextinfobgcolor = 2131493044;
        public static final int scannertextinfotextcolor = 2131493045;
        public static final int search_spinnerdropdownitembgcolor = 2131493046;
        public static final int search_spinnerdropdownitembgcolor_focused = 2131493047;
        public static final int search_spinnerdropdownitemtextcolor = 2131493048;
        public static final int search_spinnerdropdowntextcolor = 2131493049;
        public static final int search_spinnerdropdowntextcolor_v11 = 2131493050;
        public static final int searchedittextbgcolor = 2131493051;
        public static final int searchedittexthintcolor = 2131493052;
        public static final int searchedittexttextcolor = 2131493053;
        public static final int searchoptionbgcolor = 2131493054;
        public static final int searchoptiontextcolor = 2131493055;
        public static final int searchresulttextcolor = 2131493056;
        public static final int settingrowtextcolor = 2131493057;
        public static final int spinnerdropdownitembgcolor = 2131493058;
        public static final int spinnerdropdownitembgcolor_focused = 2131493059;
        public static final int spinnerdropdownitemtextcolor = 2131493060;
        public static final int spinnerdropdowntextcolor = 2131493061;
        public static final int spinnerdropdowntextcolor_v11 = 2131493062;
        public static final int storebookdetailbuttontextcolor_default = 2131493063;
        public static final int storebookdetailbuttontextcolor_disabled = 2131493064;
        public static final int storebookdetailbuttontextcolor_focused = 2131493065;
        public static final int storebookdetailshadowcolor = 2131493066;
        public static final int storebookdetailtextcolor = 2131493067;
        public static final int storebookdetailtextcolor_highlight = 2131493068;
        public static final int storebookdetailtextcolor_highlight_focused = 2131493069;
        public static final int storebookdetailtitletextcolor = 2131493070;
        public static final int storebookrelatedcelltextcolor = 2131493071;
        public static final int storefootertabbgcolor = 2131493072;
        public static final int storefootertabtextcolor = 2131493073;
        public static final int storeheaderbgcolor = 2131493074;
        public static final int storeheadershadowcolor = 2131493075;
        public static final int storeheadertabbgcolor = 2131493076;
        public static final int storeheadertabtextcolor = 2131493077;
        public static final int storeheadertextcolor = 2131493078;
        public static final int storenobooktextcolor = 2131493079;
        public static final int tabheaderbarcolor = 2131493080;
        public static final int tabheadertextcolor = 2131493081;
        public static final int tabheadertextshadowcolor = 2131493082;
        public static final int tabmenucolor = 2131493083;
        public static final int textcolorhighlight = 2131493084;
        public static final int textcolorhighlight_v11 = 2131493085;
        public static final int textshadowcolor = 2131493086;
        public static final int textviewaddcommenttextcolor = 2131493087;
        public static final int textviewshadowcolor_on_bookcell_bg = 2131493088;
        public static final int textviewtextcolor = 2131493089;
        public static final int textviewtextcolor_on_bookcell_bg = 2131493090;
        public static final int textviewtextcolor_on_bookcell_bg_highlight = 2131493091;
        public static final int textviewtextcolor_on_bookcell_bg_highlight_dark = 2131493092;
        public static final int textviewtextcolor_on_bookcell_bg_highlight_dark_v11 = 2131493093;
        public static final int textviewtextcolor_on_bookcell_bg_highlight_v11 = 2131493094;
        public static final int textviewtextcolor_on_bookcell_bg_warning = 2131493095;
        public static final int textviewtextcolor_on_login_bg = 2131493096;
        public static final int textviewtextcolor_on_login_bg_highlight = 2131493097;
        public static final int textviewtextcolor_on_login_bg_highlight_v11 = 2131493098;
        public static final int textviewtextcolor_on_login_bg_warning = 2131493099;
        public static final int textviewtextcolor_on_manageaccount_header_bg = 2131493100;
        public static final int textviewtextcolor_on_myshelf_bg = 2131493101;
        public static final int titlebackgroundcolor = 2131493102;
        public static final int titletextcolor = 2131493103;
        public static final int transparent = 2131493104;
        public static final int unfollowlist_type_textcolor = 2131493105;
        public static final int white = 2131493106;
	}
    public static final class dimen {
        public static final int afc_10dp = 2131230724;
        public static final int afc_15dp = 2131230725;
        public static final int afc_30dp = 2131230726;
        public static final int afc_5dp = 2131230727;
        public static final int afc_button_location_max_width = 2131230728;
        public static final int afc_button_location_min_width = 2131230729;
        public static final int afc_button_navigators_min_height = 2131230720;
        public static final int afc_button_ok_saveas_size = 2131230721;
        public static final int afc_context_menu_item_padding_left = 2131230730;
        public static final int afc_single_button_min_width = 2131230731;
        public static final int afc_thumbnail_size = 2131230722;
        public static final int afc_viewgroup_button_locations_bottom_divider_height = 2131230732;
        public static final int com_facebook_likeboxcountview_border_radius = 2131230733;
        public static final int com_facebook_likeboxcountview_border_width = 2131230734;
        public static final int com_facebook_likeboxcountview_caret_height = 2131230735;
        public static final int com_facebook_likeboxcountview_caret_width = 2131230736;
        public static final int com_facebook_likeboxcountview_text_padding = 2131230737;
        public static final int com_facebook_likeboxcountview_text_size = 2131230738;
        public static final int com_facebook_likebutton_compound_drawable_padding = 2131230739;
        public static final int com_facebook_likebutton_padding_bottom = 2131230740;
        public static final int com_facebook_likebutton_padding_left = 2131230741;
        public static final int com_facebook_likebutton_padding_right = 2131230742;
        public static final int com_facebook_likebutton_padding_top = 2131230743;
        public static final int com_facebook_likebutton_text_size = 2131230744;
        public static final int com_facebook_likeview_edge_padding = 2131230745;
        public static final int com_facebook_likeview_internal_padding = 2131230746;
        public static final int com_facebook_likeview_text_size = 2131230747;
        public static final int com_facebook_loginview_compound_drawable_padding = 2131230748;
        public static final int com_facebook_loginview_padding_bottom = 2131230749;
        public static final int com_facebook_loginview_padding_left = 2131230750;
        public static final int com_facebook_loginview_padding_right = 2131230751;
        public static final int com_facebook_loginview_padding_top = 2131230752;
        public static final int com_facebook_loginview_text_size = 2131230753;
        public static final int com_facebook_picker_divider_width = 2131230723;
        public static final int com_facebook_picker_place_image_size = 2131230754;
        public static final int com_facebook_profilepictureview_preset_size_large = 2131230755;
        public static final int com_facebook_profilepictureview_preset_size_normal = 2131230756;
        public static final int com_facebook_profilepictureview_preset_size_small = 2131230757;
        public static final int com_facebook_tooltip_horizontal_padding = 2131230758;
        public static final int com_facebook_usersettingsfragment_profile_picture_height = 2131230759;
        public static final int com_facebook_usersettingsfragment_profile_picture_width = 2131230760;
        public static final int default_circle_indicator_radius = 2131230761;
        public static final int default_circle_indicator_stroke_width = 2131230762;
        public static final int navigation_drawer_width = 2131230763;
        public static final int padding_large = 2131230764;
        public static final int padding_medium = 2131230765;
        public static final int padding_small = 2131230766;
        public static final int passcodelock_button_text_size = 2131230767;
	}
}
