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
}
