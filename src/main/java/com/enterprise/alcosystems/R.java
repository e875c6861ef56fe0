package com.enterprise.alcosystems;

public final class R {
	public static final class attr {
		public static final int cameraBearing = 0x7f010004;
		public static final int cameraTargetLat = 0x7f010005;
		public static final int cameraTargetLng = 0x7f010006;
		public static final int cameraTilt = 0x7f010007;
		public static final int cameraZoom = 0x7f010008;
		public static final int circleCrop = 0x7f010002;
		public static final int imageAspectRatio = 0x7f010001;
		public static final int imageAspectRatioAdjust = 0x7f010000;
		public static final int liteMode = 0x7f010009;
		public static final int uiCompass = 0x7f01000a;
		public static final int uiRotateGestures = 0x7f01000b;
		public static final int uiScrollGestures = 0x7f01000c;
		public static final int uiTiltGestures = 0x7f01000d;
		public static final int uiZoomControls = 0x7f01000e;
		public static final int uiZoomGestures = 0x7f01000f;
		public static final int useViewLifecycle = 0x7f010010;
		public static final int zOrderOnTop = 0x7f010011;
		public static final int uiMapToolbar = 0x7f010012;
		public static final int mapType = 0x7f010003;
	}

	public static final class layout {
		public static final int about = 0x7f030000;
		public static final int activity_camera = 0x7f030001;
		public static final int activity_connect = 0x7f030002;
		public static final int activity_connect_pro = 0x7f030003;
		public static final int activity_info = 0x7f030004;
		public static final int activity_show_result = 0x7f030005;
		public static final int device_name = 0x7f030006;
		public static final int dialog_progress_circle = 0x7f030007;
		public static final int ibac_list = 0x7f030008;
		public static final int ibac_list_item = 0x7f030009;
		public static final int log_view = 0x7f03000a;
		public static final int pro_login_view = 0x7f03000b;
		public static final int sample_row = 0x7f03000c;
		public static final int welcome_view = 0x7f03000d;
		public static final int welcome_view_pro = 0x7f03000e;
	}

	public static final class menu {
		public static final int camera = 0x7f0a0000;
		public static final int connect = 0x7f0a0001;
		public static final int history = 0x7f0a0002;
		public static final int info = 0x7f0a0003;
		public static final int main = 0x7f0a0004;
		public static final int menu_showlog = 0x7f0a0005;
		public static final int show_result = 0x7f0a0006;
	}

	public static final class color {
		public static final int common_action_bar_splitter = 0x7f080000;
		public static final int common_signin_btn_dark_text_default = 0x7f080001;
		public static final int common_signin_btn_default_background = 0x7f080005;
		public static final int common_signin_btn_light_text_default = 0x7f080006;
		public static final int common_signin_btn_dark_text_focused = 0x7f080003;
		public static final int common_signin_btn_dark_text_pressed = 0x7f080004;
		public static final int common_signin_btn_text_dark = 0x7f08000a;
		public static final int common_signin_btn_dark_text_disabled = 0x7f080002;
		public static final int common_signin_btn_text_light = 0x7f08000b;
		public static final int common_signin_btn_light_text_disabled = 0x7f080007;
		public static final int common_signin_btn_light_text_pressed = 0x7f080009;
		public static final int common_signin_btn_light_text_focused = 0x7f080008;
	}

	public static final class dimen {
		public static final int activity_horizontal_margin = 0x7f060000;
		public static final int activity_horizontal_margin_large = 0x7f060006;
		public static final int activity_horizontal_margin_medium = 0x7f060001;
		public static final int activity_horizontal_margin_small = 0x7f060002;
		public static final int activity_horizontal_margin_xlarge = 0x7f060007;
		public static final int activity_vertical_margin = 0x7f060003;
		public static final int activity_vertical_margin_large = 0x7f060008;
		public static final int activity_vertical_margin_medium = 0x7f060004;
		public static final int activity_vertical_margin_small = 0x7f060005;
		public static final int activity_vertical_margin_xlarge = 0x7f060009;
	}

	public static final class style {
		public static final int AppBaseTheme = 0x7f070000;
		public static final int AppTheme = 0x7f070001;
	}

	public static final class drawable {
		public static final int common_full_open_on_phone = 0x7f020000;
		public static final int common_ic_googleplayservices = 0x7f020001;
		public static final int common_signin_btn_icon_dark = 0x7f020002;
		public static final int common_signin_btn_icon_disabled_dark = 0x7f020003;
		public static final int common_signin_btn_icon_disabled_focus_dark = 0x7f020004;
		public static final int common_signin_btn_icon_disabled_focus_light = 0x7f020005;
		public static final int common_signin_btn_icon_disabled_light = 0x7f020006;
		public static final int common_signin_btn_icon_focus_dark = 0x7f020007;
		public static final int common_signin_btn_icon_focus_light = 0x7f020008;
		public static final int common_signin_btn_icon_light = 0x7f020009;
		public static final int common_signin_btn_icon_normal_dark = 0x7f02000a;
		public static final int common_signin_btn_icon_normal_light = 0x7f02000b;
		public static final int common_signin_btn_icon_pressed_dark = 0x7f02000c;
		public static final int common_signin_btn_icon_pressed_light = 0x7f02000d;
		public static final int common_signin_btn_text_dark = 0x7f02000e;
		public static final int common_signin_btn_text_disabled_dark = 0x7f02000f;
		public static final int common_signin_btn_text_disabled_focus_dark = 0x7f020010;
		public static final int common_signin_btn_text_disabled_focus_light = 0x7f020011;
		public static final int common_signin_btn_text_disabled_light = 0x7f020012;
		public static final int common_signin_btn_text_focus_dark = 0x7f020013;
		public static final int common_signin_btn_text_focus_light = 0x7f020014;
		public static final int common_signin_btn_text_light = 0x7f020015;
		public static final int common_signin_btn_text_normal_dark = 0x7f020016;
		public static final int common_signin_btn_text_normal_light = 0x7f020017;
		public static final int common_signin_btn_text_pressed_dark = 0x7f020018;
		public static final int common_signin_btn_text_pressed_light = 0x7f020019;
		public static final int ibac_widget = 0x7f02001a;
		public static final int ibac_widget_info = 0x7f02001b;
		public static final int ic_launcher = 0x7f02001c;
		public static final int ic_plusone_medium_off_client = 0x7f02001d;
		public static final int ic_plusone_small_off_client = 0x7f02001e;
		public static final int ic_plusone_standard_off_client = 0x7f02001f;
		public static final int ic_plusone_tall_off_client = 0x7f020020;
		public static final int icon = 0x7f020021;
		public static final int info_logo = 0x7f020022;
		public static final int logo_anim_00 = 0x7f020023;
		public static final int logo_anim_01 = 0x7f020024;
		public static final int logo_anim_02 = 0x7f020025;
		public static final int logo_anim_03 = 0x7f020026;
		public static final int logo_anim_04 = 0x7f020027;
		public static final int logo_anim_05 = 0x7f020028;
		public static final int powered_by_google_dark = 0x7f020029;
		public static final int powered_by_google_light = 0x7f02002a;
	}

	public static final class id {
		public static final int action_settings = 0x7f0b002a;
		public static final int adjust_height = 0x7f0b0000;
		public static final int adjust_width = 0x7f0b0001;
		/** google map none layer */
		public static final int none = 0x7f0b0002;
		/** google map hybrid layer */
		public static final int hybrid = 0x7f0b0003;
		/** google map normal layer */
		public static final int normal = 0x7f0b0004;
		/** google map satellite layer */
		public static final int satellite = 0x7f0b0005;
		/** google map terrain layer */
		public static final int terrain = 0x7f0b0006;
		public static final int info_text = 0x7f0b0007;
		public static final int legal_text = 0x7f0b0008;
		public static final int alcoProgress = 0x7f0b0009;
		public static final int camera = 0x7f0b000a;
		public static final int camera_image = 0x7f0b000b;
		public static final int footer = 0x7f0b000c;
		public static final int imageView1 = 0x7f0b000d;
		public static final int editText1 = 0x7f0b000e;
		public static final int ibacWidget = 0x7f0b000f;
		public static final int company_token_editText = 0x7f0b0028;
		public static final int alcoPrivacylink = 0x7f0b0011;
		public static final int button_bt_connect = 0x7f0b0010;
		public static final int button_pro_logout = 0x7f0b0012;
		public static final int button_show_log = 0x7f0b0013;
		public static final int version_textview = 0x7f0b0014;
		public static final int button_home = 0x7f0b0015;
		public static final int showSaved = 0x7f0b0016;
		public static final int alcolink = 0x7f0b0017;
		public static final int mugshot = 0x7f0b0018;
		public static final int editText_phone = 0x7f0b0021;
		public static final int title_scanning_devices = 0x7f0b0019;
		public static final int found_devices = 0x7f0b001a;
		public static final int ibac_icon_imageview = 0x7f0b001b;
		public static final int ibac_name_textview = 0x7f0b001c;
		public static final int ibac_address_textview = 0x7f0b001d;
		public static final int welcome_phone_number_textview = 0x7f0b0020;
		public static final int log_file = 0x7f0b001e;
		public static final int welcome1_1 = 0x7f0b001f;
		public static final int welcome_password_textview = 0x7f0b0022;
		public static final int welcome3 = 0x7f0b0024;
		public static final int sample_id = 0x7f0b0025;
		public static final int sample_value = 0x7f0b0026;
		public static final int editText_phone2 = 0x7f0b0029;
		public static final int password_editText = 0x7f0b0023;
		public static final int welcome_company_token_textview = 0x7f0b0027;
	}

	public static final class string {
		public static final int action_settings = 0x7f05001f;
		public static final int app_name = 0x7f050020;
		public static final int auto_time_not_checked = 0x7f050021;
		public static final int blew_too_strong = 0x7f050022;
		public static final int blow_into_device = 0x7f050023;
		public static final int blow_into_device2 = 0x7f050024;
		public static final int blow_into_device3 = 0x7f050025;
		public static final int bluetooth_off_1 = 0x7f050026;
		public static final int bluetooth_off_2 = 0x7f050027;
		public static final int button_cancel = 0x7f050028;
		public static final int button_ok = 0x7f050029;
		public static final int com_crashlytics_android_build_id = 0x7f05007e;
		public static final int common_android_wear_notification_needs_update_text = 0x7f050000;
		public static final int common_android_wear_update_text = 0x7f050001;
		public static final int common_android_wear_update_title = 0x7f050002;
		public static final int common_google_play_services_enable_button = 0x7f050003;
		public static final int common_google_play_services_enable_text = 0x7f050004;
		public static final int common_google_play_services_enable_title = 0x7f050005;
		public static final int common_google_play_services_error_notification_requested_by_msg = 0x7f050006;
		public static final int common_google_play_services_install_button = 0x7f050007;
		public static final int common_google_play_services_install_text_phone = 0x7f050008;
		public static final int common_google_play_services_install_text_tablet = 0x7f050009;
		public static final int common_google_play_services_install_title = 0x7f05000a;
		public static final int common_google_play_services_invalid_account_text = 0x7f05000b;
		public static final int common_google_play_services_invalid_account_title = 0x7f05000c;
		public static final int common_google_play_services_needs_enabling_title = 0x7f05000d;
		public static final int common_google_play_services_network_error_text = 0x7f05000e;
		public static final int common_google_play_services_network_error_title = 0x7f05000f;
		public static final int common_google_play_services_notification_needs_installation_title = 0x7f050010;
		public static final int common_google_play_services_notification_needs_update_title = 0x7f050011;
		public static final int common_google_play_services_notification_ticker = 0x7f050012;
		public static final int common_google_play_services_sign_in_failed_text = 0x7f050013;
		public static final int common_google_play_services_sign_in_failed_title = 0x7f050014;
		public static final int common_google_play_services_unknown_issue = 0x7f050015;
		public static final int common_google_play_services_unsupported_text = 0x7f050016;
		public static final int common_google_play_services_unsupported_title = 0x7f050017;
		public static final int common_google_play_services_update_button = 0x7f050018;
		public static final int common_google_play_services_update_text = 0x7f050019;
		public static final int common_google_play_services_update_title = 0x7f05001a;
		public static final int common_open_on_phone = 0x7f05001b;
		public static final int common_signin_button_text = 0x7f05001c;
		public static final int common_signin_button_text_long = 0x7f05001d;
		public static final int commono_google_play_services_api_unavailable_text = 0x7f05001e;
		public static final int connect_button_1 = 0x7f05002a;
		public static final int connect_button_2 = 0x7f05002b;
		public static final int connect_info = 0x7f05002c;
		public static final int connection_lost_1 = 0x7f05002d;
		public static final int connection_lost_2 = 0x7f05002e;
		public static final int error = 0x7f05002f;
		public static final int error_company_token_invalid = 0x7f050030;
		public static final int error_phonenumbers_digit = 0x7f050031;
		public static final int error_phonenumbers_donot_match = 0x7f050032;
		public static final int error_phonenumbers_invalid = 0x7f050033;
		public static final int error_sending_data = 0x7f050034;
		public static final int error_taking_photo = 0x7f050035;
		public static final int error_taking_photo_storage = 0x7f050036;
		public static final int hello_world = 0x7f05007f;
		public static final int ibac_blinking_message = 0x7f050037;
		public static final int ibac_blinking_title = 0x7f050038;
		public static final int info_exit_1 = 0x7f050039;
		public static final int info_exit_2 = 0x7f05003a;
		public static final int info_text = 0x7f05003b;
		public static final int info_upload_fail_1 = 0x7f05003c;
		public static final int info_upload_fail_2 = 0x7f05003d;
		public static final int info_upload_success_1 = 0x7f05003e;
		public static final int info_upload_success_2 = 0x7f05003f;
		public static final int item_time_text_day = 0x7f050040;
		public static final int item_time_text_days = 0x7f050041;
		public static final int item_time_text_hour = 0x7f050042;
		public static final int item_time_text_hours = 0x7f050043;
		public static final int item_time_text_minute = 0x7f050044;
		public static final int item_time_text_minutes = 0x7f050045;
		public static final int location_na = 0x7f050046;
		public static final int location_off_1 = 0x7f050047;
		public static final int location_off_2 = 0x7f050048;
		public static final int main_button_1 = 0x7f050049;
		public static final int main_button_2 = 0x7f05004a;
		public static final int multiple_ibacs_1 = 0x7f05004b;
		public static final int multiple_ibacs_2 = 0x7f05004c;
		public static final int multiple_paired_1 = 0x7f05004d;
		public static final int multiple_paired_2 = 0x7f05004e;
		public static final int none_found_1 = 0x7f05004f;
		public static final int none_found_2 = 0x7f050050;
		public static final int none_paired_1 = 0x7f050051;
		public static final int none_paired_2 = 0x7f050052;
		public static final int notice = 0x7f050053;
		public static final int place_holder = 0x7f050054;
		public static final int press_home_button_to_exit = 0x7f050055;
		public static final int privacy_policy_link = 0x7f050056;
		public static final int pro_authentication_enter_password = 0x7f050057;
		public static final int pro_authentication_error = 0x7f050058;
		public static final int pro_authentication_invalid_password = 0x7f050059;
		public static final int pro_authentication_login = 0x7f05005a;
		public static final int pro_authentication_logout = 0x7f05005b;
		public static final int pro_authentication_logout_success = 0x7f05005c;
		public static final int pro_authentication_success = 0x7f05005d;
		public static final int pro_quit_and_logout = 0x7f05005e;
		public static final int progress_loading = 0x7f05005f;
		public static final int result_alcohol_concentration = 0x7f050060;
		public static final int result_getting_fully_sober = 0x7f050061;
		public static final int result_you_are_sober = 0x7f050062;
		public static final int sampling = 0x7f050063;
		public static final int sampling_failed = 0x7f050064;
		public static final int scanning = 0x7f050065;
		public static final int scanning_devices_progress = 0x7f050066;
		public static final int select_device = 0x7f050067;
		public static final int sending_completed = 0x7f050068;
		public static final int sending_results = 0x7f050069;
		public static final int stop_blowing = 0x7f05006a;
		public static final int stopped_blowing_too_early = 0x7f05006b;
		public static final int thank_you_for_the_test = 0x7f05006c;
		public static final int title_activity_camera = 0x7f05006d;
		public static final int title_activity_connect = 0x7f05006e;
		public static final int title_activity_info = 0x7f05006f;
		public static final int title_activity_show_result = 0x7f050070;
		public static final int title_activity_showlog = 0x7f050080;
		public static final int title_found_devices = 0x7f050071;
		public static final int title_scanning_devices = 0x7f050072;
		public static final int turn_on_location = 0x7f050073;
		public static final int unknown_error = 0x7f050074;
		public static final int unknown_location = 0x7f050075;
		public static final int value_outside_bounds = 0x7f050076;
		public static final int wait_warmup = 0x7f050077;
		public static final int welcome_1_1 = 0x7f050078;
		public static final int welcome_2 = 0x7f050079;
		public static final int welcome_3 = 0x7f05007a;
		public static final int welcome_company_token = 0x7f05007b;
		public static final int welcome_hint_phonenumber = 0x7f05007c;
		public static final int welcome_hint_repeat = 0x7f05007d;
	}

	public static final class integer {
		public static final int google_play_services_version = 0x7f090000;
	}

	public static final class anim {
		public static final int alcoprogress = 0x7f040000;
	}

	public static final class styleable {
		public static final int[] LoadingImageView = { 0x7f010000, 0x7f010001, 0x7f010002 };
		public static final int[] MapAttrs = { 0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006, 0x7f010007,
				0x7f010008, 0x7f010009, 0x7f01000a, 0x7f01000b, 0x7f01000c, 0x7f01000d, 0x7f01000e, 0x7f01000f,
				0x7f010010, 0x7f010011, 0x7f010012 };
		public static final int LoadingImageView_circleCrop = 2;
		public static final int LoadingImageView_imageAspectRatio = 1;
		public static final int LoadingImageView_imageAspectRatioAdjust = 0;

		public static final int MapAttrs_cameraBearing = 1;
		public static final int MapAttrs_cameraTargetLng = 3;
		public static final int MapAttrs_mapType = 0;
		public static final int MapAttrs_useViewLifecycle = 13;
		public static final int MapAttrs_zOrderOnTop = 14;
		public static final int MapAttrs_cameraTargetLat = 2;
		public static final int MapAttrs_cameraTilt = 4;
		public static final int MapAttrs_cameraZoom = 5;
		public static final int MapAttrs_liteMode = 6;
		public static final int MapAttrs_uiZoomGestures = 12;
		public static final int MapAttrs_uiScrollGestures = 9;
		public static final int MapAttrs_uiZoomControls = 11;
		public static final int MapAttrs_uiTiltGestures = 10;
		public static final int MapAttrs_uiCompass = 7;
		public static final int MapAttrs_uiMapToolbar = 15;
		public static final int MapAttrs_uiRotateGestures = 8;
	}
}
