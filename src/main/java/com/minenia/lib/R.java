package com.minenia.lib;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
        public static final int done_button_background = 0x7f010026;
        public static final int done_button_text = 0x7f010024;
        public static final int extra_fields = 0x7f010021;
        public static final int is_cropped = 0x7f010031;
        public static final int multi_select = 0x7f010027;
        public static final int preset_size = 0x7f010030;
        public static final int show_pictures = 0x7f010020;
        public static final int show_title_bar = 0x7f010022;
        public static final int title_text = 0x7f010023;
        public static final int title_bar_background = 0x7f010025;
        public static final int confirm_logout = 0x7f01002c;
        public static final int fetch_user_info = 0x7f01002d;
        public static final int login_text = 0x7f01002e;
        public static final int logout_text = 0x7f01002f;
        public static final int radius_in_meters = 0x7f010028;
        public static final int results_limit = 0x7f010029;
        public static final int search_text = 0x7f01002a;
        public static final int show_search_box = 0x7f01002b;
        public static final int LoginBtnBackground = 0x7f010032;
    }
    public static final class drawable {
        public static final int actionbar_ic_close=0x7f02002c;
        public static final int rcmd_blue_btn_bg=0x7f020164;
        public static final int rcmd_blue_btn_bg_focus=0x7f020165;
        public static final int rcmd_blue_btn_bg_press=0x7f020166;
        public static final int rcmd_btn_blue_selector=0x7f020167;
        public static final int rcmd_btn_green_selector=0x7f020168;
        public static final int rcmd_btn_pink_selector=0x7f020169;
        public static final int rcmd_btn_yellow_selector=0x7f02016a;
        public static final int rcmd_green_btn_bg=0x7f02016b;
        public static final int rcmd_green_btn_bg_focus=0x7f02016c;
        public static final int rcmd_green_btn_bg_press=0x7f02016d;
        public static final int rcmd_pink_btn_bg=0x7f02016e;
        public static final int rcmd_pink_btn_bg_focus=0x7f02016f;
        public static final int rcmd_pink_btn_bg_press=0x7f020170;
        public static final int rcmd_yellow_btn_bg=0x7f020171;
        public static final int rcmd_yellow_btn_bg_focus=0x7f020172;
        public static final int rcmd_yellow_btn_bg_press=0x7f020173;
        public static final int ic_launcher=0x7f0200ef;
        public static final int btn_create=0x7f020034;
        public static final int btn_create_focused=0x7f020035;
        public static final int btn_create_normal=0x7f020036;
        public static final int btn_create_pressed=0x7f020037;
        public static final int btn_create_selector=0x7f020038;
        public static final int btn_default_disabled_focused_holo_light=0x7f02003f;
        public static final int btn_default_disabled_holo_light=0x7f020040;
        public static final int btn_default_focused_holo_light=0x7f020041;
        public static final int btn_default_holo_light=0x7f020042;
        public static final int btn_default_normal_holo_light=0x7f020043;
        public static final int btn_default_pressed_holo_light=0x7f020044;
        public static final int btn_frame_focus=0x7f020058;
        public static final int btn_frame_press=0x7f020059;
        public static final int btn_frame_selector=0x7f02005a;
        public static final int btn_frame_white=0x7f02005b;
        public static final int btn_frame_white_blue_selector=0x7f02005c;
        public static final int btn_login_focused=0x7f020069;
        public static final int btn_login_normal=0x7f02006a;
        public static final int btn_login_pressed=0x7f02006b;
        public static final int btn_login_selector=0x7f02006c;
        public static final int btn_sakura=0x7f020074;
        public static final int btn_start_focused=0x7f02007c;
        public static final int btn_start_normal=0x7f02007d;
        public static final int btn_start_pressed=0x7f02007e;
        public static final int btn_start_selector=0x7f02007f;
        public static final int com_facebook_button_blue=0x7f020093;
        public static final int com_facebook_button_blue_focused=0x7f020094;
        public static final int com_facebook_button_blue_normal=0x7f020095;
        public static final int com_facebook_button_blue_pressed=0x7f020096;
        public static final int com_facebook_button_check=0x7f020097;
        public static final int com_facebook_button_check_off=0x7f020098;
        public static final int com_facebook_button_check_on=0x7f020099;
        public static final int com_facebook_button_grey_focused=0x7f02009a;
        public static final int com_facebook_button_grey_normal=0x7f02009b;
        public static final int com_facebook_button_grey_pressed=0x7f02009c;
        public static final int com_facebook_close=0x7f02009d;
        public static final int com_facebook_inverse_icon=0x7f02009e;
        public static final int com_facebook_list_divider=0x7f02009f;
        public static final int com_facebook_list_section_header_background=0x7f0200a0;
        public static final int com_facebook_loginbutton_silver=0x7f0200a1;
        public static final int com_facebook_logo=0x7f0200a2;
        public static final int com_facebook_picker_default_separator_color=0x7f0201cd;
        public static final int com_facebook_picker_item_background=0x7f0200a3;
        public static final int com_facebook_picker_list_focused=0x7f0200a4;
        public static final int com_facebook_picker_list_longpressed=0x7f0200a5;
        public static final int com_facebook_picker_list_pressed=0x7f0200a6;
        public static final int com_facebook_picker_list_selector=0x7f0200a7;
        public static final int com_facebook_picker_list_selector_background_transition=0x7f0200a8;
        public static final int com_facebook_picker_list_selector_disabled=0x7f0200a9;
        public static final int com_facebook_picker_magnifier=0x7f0200aa;
        public static final int com_facebook_picker_top_button=0x7f0200ab;
        public static final int com_facebook_place_default_icon=0x7f0200ac;
        public static final int com_facebook_profile_default_icon=0x7f0200ad;
        public static final int com_facebook_profile_picture_blank_portrait=0x7f0200ae;
        public static final int com_facebook_profile_picture_blank_square=0x7f0200af;
        public static final int com_facebook_top_background=0x7f0200b0;
        public static final int com_facebook_top_button=0x7f0200b1;
        public static final int com_facebook_usersettingsfragment_background_gradient=0x7f0200b2;
        public static final int edit_text_holo_light=0x7f0200e4;
        public static final int logo9=0x7f020142;
        public static final int qr_google_play=0x7f020163;
        public static final int qr_appstore=0x7f020162;
        public static final int copy_right=0x7f0200ce;
        public static final int btn_login_dialog_selector=0x7f020068;
        public static final int pink_hanabira=0x7f02015e;
        public static final int pink_sakura=0x7f02015f;
        public static final int sakura_bg=0x7f02018b;
        public static final int start_bg=0x7f0201a0;
        public static final int start_logo=0x7f0201a1;
        public static final int textfield_activated_holo_light=0x7f0201b8;
        public static final int textfield_default_holo_light=0x7f0201ba;
        public static final int textfield_disabled_focused_holo_light=0x7f0201bb;
        public static final int textfield_disabled_holo_light=0x7f0201bc;
        public static final int textfield_focused_holo_light=0x7f0201bd;
        public static final int edit_text_pink_light=0x7f0200e5;
        public static final int textfield_activated_pink=0x7f0201b9;
        public static final int textfield_focused_pink=0x7f0201be;
        public static final int btn_start=0x7f02007b;
        public static final int login_logo=0x7f020140;
        public static final int login_btn_transparent=0x7f02013c;
        public static final int login_btn_transparent_pressed=0x7f02013d;
        public static final int login_bg=0x7f02013b;
    }

    public static final class dimen {
        public static final int com_facebook_loginview_padding_left = 0x7f0b0004;
        public static final int com_facebook_loginview_padding_right = 0x7f0b0005;
        public static final int com_facebook_loginview_padding_top = 0x7f0b0006;
        public static final int com_facebook_loginview_padding_bottom = 0x7f0b0007;
        public static final int com_facebook_loginview_compound_drawable_padding = 0x7f0b0008;
        public static final int com_facebook_loginview_text_size = 0x7f0b0009;
        public static final int com_facebook_profilepictureview_preset_size_small = 0x7f0b000a;
        public static final int com_facebook_profilepictureview_preset_size_normal = 0x7f0b000b;
        public static final int com_facebook_profilepictureview_preset_size_large = 0x7f0b000c;
        public static final int activity_horizontal_margin = 0x7f0b000d;
        public static final int activity_vertical_margin = 0x7f0b000e;
        public static final int com_facebook_picker_place_image_size=0x7f0b0000;
        public static final int com_facebook_picker_divider_width=0x7f0b0001;
        public static final int com_facebook_usersettingsfragment_profile_picture_width=0x7f0b0002;
        public static final int com_facebook_usersettingsfragment_profile_picture_height=0x7f0b0003;
    }

    public static final class id {
        public static final int com_facebook_picker_title = 0x7f090061;
        public static final int com_facebook_picker_image = 0x7f09005f;
        public static final int com_facebook_picker_title_bar = 0x7f090068;
        public static final int com_facebook_picker_activity_circle = 0x7f09005b;
        public static final int com_facebook_picker_list_view = 0x7f09005a;
        public static final int com_facebook_picker_checkbox = 0x7f09005e;
        public static final int com_facebook_picker_checkbox_stub = 0x7f090062;
        public static final int com_facebook_picker_profile_pic_stub = 0x7f090060;
        public static final int com_facebook_picker_top_bar = 0x7f090064;
        public static final int com_facebook_picker_list_section_header = 0x7f090063;
        public static final int com_facebook_picker_done_button = 0x7f090065;
        public static final int com_facebook_login_activity_progress_bar = 0x7f09005c;
        public static final int com_facebook_search_bar_view = 0x7f09006a;
        public static final int com_facebook_picker_title_bar_stub = 0x7f090067;
        public static final int picker_subtitle = 0x7f090069;
        public static final int com_facebook_picker_search_text = 0x7f09006b;
        public static final int com_facebook_usersettingsfragment_profile_name = 0x7f09006d;
        public static final int com_facebook_usersettingsfragment_login_button = 0x7f09006e;
        public static final int com_facebook_usersettingsfragment_logo_image = 0x7f09006c;
        public static final int small = 0x7f090014;
        public static final int normal = 0x7f090001;
        public static final int large = 0x7f090015;
        public static final int com_facebook_picker_row_activity_circle = 0x7f09005d;

        public static final int minenia_lib_start_setui_main = 0x7f0900a8;
        public static final int edLoginId = 0x7f090081;
        public static final int loParent = 0x7f0900b0;
        public static final int loLoginFrame = 0x7f09007b;
        public static final int com_facebook_picker_divider = 0x7f090066;
        public static final int fragmentContainer = 0x7f090053;
        public static final int textView3 = 0x7f090083;
        public static final int txtView2 = 0x7f0900a3;
        public static final int minenia_lib_start_setui_msg = 0x7f0900ac;
        public static final int txtSetUiBtn = 0x7f0900ab;
        public static final int txtSetUiMsg = 0x7f0900aa;
        public static final int txtSetUiTitle = 0x7f0900a9;
        public static final int txtSetUiMsg2 = 0x7f0900ae;
        public static final int txtSetUiMsgTitle2 = 0x7f0900ad;
        public static final int txtSetUiBtn2 = 0x7f0900af;
        public static final int btnOverlayOK = 0x7f090058;
        public static final int btnOverlayCancel = 0x7f090056;
        public static final int txtOverlayMsg = 0x7f090057;
        public static final int listOverlay = 0x7f0900ee;
        public static final int btnProgressOK = 0x7f0900ef;
        public static final int btnProgressCancel = 0x7f0900f0;
        public static final int txtProgressMsg = 0x7f0900ec;
        public static final int pgbProgress = 0x7f0900ed;
        public static final int txtProgressTitle = 0x7f0900eb;
        public static final int loOverlay = 0x7f090054;
        public static final int pgbCircle = 0x7f090055;

        public static final int imgLogo = 0x7f0900b2;
        public static final int loStartMain = 0x7f0900b1;
        public static final int txtMsg = 0x7f0900b4;
        public static final int txtTitle = 0x7f0900b3;
        public static final int btnStart = 0x7f0900b6;
        public static final int txtLabelStart = 0x7f0900b5;
        public static final int txtLabelCreate = 0x7f0900b7;
        public static final int btnCreate = 0x7f0900b8;
        public static final int txtCopyRight = 0x7f0900bc;
        public static final int txtUpAddress = 0x7f09003a;
        public static final int txtQRGooglePlay = 0x7f09003f;
        public static final int txtLabelLogin = 0x7f0900b9;
        public static final int txtQRAppStore = 0x7f090040;
        public static final int btnRcmdLine = 0x7f09003b;
        public static final int btnRcmdSms = 0x7f09003c;
        public static final int btnRcmdEmail = 0x7f09003d;
        public static final int btnRcmdEtc = 0x7f09003e;


        public static final int edLoginPwd1 = 0x7f090084;
        public static final int edLoginPwd = 0x7f0900a4;
        public static final int edLoginPwd2 = 0x7f090085;
        public static final int txtLoginTitle = 0x7f0900a2;

        //create
        public static final int txtCreateTitle = 0x7f09007d;
        public static final int txtCreateMsg = 0x7f09007e;
        public static final int txtIdLabel = 0x7f09007f;
        public static final int txtLoginId = 0x7f090080;
        public static final int txtErrLoginId = 0x7f090082;
        public static final int txtErrLoginPwd = 0x7f090086;
        public static final int txtCancelBtn = 0x7f090087;
        public static final int txtCreateBtn = 0x7f090088;
        public static final int txtCreatedMsg = 0x7f09008b;
        public static final int txtCreatedMsgTitle = 0x7f09008a;
        public static final int txtMailMsgOK = 0x7f09008c;

        public static final int loCreateDialog = 0x7f09007c;
        public static final int loCreatedMsgDialog = 0x7f090089;

        public static final int loPolicy = 0x7f0900bd;
        public static final int txtUserPolicy = 0x7f0900be;
        public static final int webUserPolicy = 0x7f0900bf;
        public static final int txtAccountId = 0x7f0900c0;
        public static final int txtName = 0x7f0900d2;
        public static final int imgIcon = 0x7f0900d1;
        public static final int txtUiMsg = 0x7f0900c1;
        public static final int txtUiCloseBtn = 0x7f0900c2;
        public static final int dividerUiBtn = 0x7f0900c3;
        public static final int txtUiReSetBtn = 0x7f0900c4;

        public static final int txtUserPolicyLink = 0x7f0900bb;
        public static final int btnLogin = 0x7f0900ba;

    }

    public static final class layout {
        public static final int com_facebook_friendpickerfragment = 0x7f03000a;
        public static final int com_facebook_login_activity_layout = 0x7f03000b;
        public static final int com_facebook_picker_activity_circle_row = 0x7f03000c;
        public static final int com_facebook_picker_checkbox = 0x7f03000d;
        public static final int com_facebook_picker_image = 0x7f03000e;
        public static final int com_facebook_picker_list_row = 0x7f03000f;
        public static final int com_facebook_picker_list_section_header = 0x7f030010;
        public static final int com_facebook_picker_search_box = 0x7f030011;
        public static final int com_facebook_picker_title_bar = 0x7f030012;
        public static final int com_facebook_picker_title_bar_stub = 0x7f030013;
        public static final int com_facebook_placepickerfragment = 0x7f030014;
        public static final int com_facebook_placepickerfragment_list_row = 0x7f030015;
        public static final int com_facebook_search_bar_layout = 0x7f030016;
        public static final int com_facebook_usersettingsfragment = 0x7f030017;

        public static final int fragment_create = 0x7f03001f;
        public static final int fragment_login = 0x7f030022;
        public static final int activity_start = 0x7f030008;
        public static final int fragment_start = 0x7f030026;
        public static final int fragment_set_userinfo = 0x7f030025;
        public static final int fragment_userinfo =0x7f030028;
        public static final int item_share_list = 0x7f03002c;
        public static final int activity_recommend = 0x7f030005;
        public static final int overlayer = 0x7f030034;
        public static final int overlayer_list_item = 0x7f030035;
    }
    public static final class string {
        public static final int com_facebook_dialogloginactivity_ok_button = 0x7f070023;
        public static final int com_facebook_loginview_log_out_button = 0x7f070024;
        public static final int com_facebook_loginview_log_in_button = 0x7f070025;
        public static final int com_facebook_loginview_logged_in_as = 0x7f070026;
        public static final int com_facebook_loginview_logged_in_using_facebook = 0x7f070027;
        public static final int com_facebook_loginview_log_out_action = 0x7f070028;
        public static final int com_facebook_loginview_cancel_action = 0x7f070029;
        public static final int com_facebook_usersettingsfragment_log_in_button = 0x7f07002b;
        public static final int com_facebook_usersettingsfragment_logged_in = 0x7f07002c;
        public static final int com_facebook_usersettingsfragment_not_logged_in = 0x7f07002d;
        public static final int com_facebook_picker_done_button_text = 0x7f070031;
        public static final int com_facebook_choose_friends = 0x7f070032;
        public static final int com_facebook_loading = 0x7f070034;
        public static final int com_facebook_nearby = 0x7f070033;
        public static final int com_facebook_internet_permission_error_title = 0x7f070035;
        public static final int com_facebook_internet_permission_error_message = 0x7f070036;
        public static final int com_facebook_requesterror_web_login = 0x7f070037;
        public static final int com_facebook_requesterror_relogin = 0x7f070038;
        public static final int com_facebook_requesterror_password_changed = 0x7f070039;
        public static final int com_facebook_requesterror_reconnect = 0x7f07003a;
        public static final int com_facebook_requesterror_permissions = 0x7f07003b;
        public static final int com_facebook_logo_content_description = 0x7f07002a;
        public static final int com_facebook_placepicker_subtitle_format = 0x7f07002e;
        public static final int com_facebook_placepicker_subtitle_catetory_only_format = 0x7f07002f;
        public static final int com_facebook_placepicker_subtitle_were_here_only_format = 0x7f070030;

        public static final int com_minenia_lib_api_conecting_msg = 0x7f070043;
        public static final int com_minenia_lib_api_STATUS_BAD_REQUEST = 0x7f07003c;
        public static final int com_minenia_lib_api_STATUS_EX_ERROR = 0x7f07003d;
        public static final int com_minenia_lib_api_ERR_COMMUNICATION = 0x7f07003e;
        public static final int com_minenia_lib_api_ERR_NOT_CONNECTED = 0x7f07003f;
        public static final int com_minenia_lib_api_ERR_TIMEOUT = 0x7f070040;
        public static final int com_minenia_lib_api_ERR_SERVER = 0x7f070041;
        public static final int com_minenia_lib_api_ERR_GENERIC = 0x7f070042;
        public static final int com_minenia_lib_api_ERR_API_PHONE_TYPE = 0x7f070054;
        public static final int com_minenia_lib_api_ERR_API_APP_ID=0x7f070045;
        public static final int com_minenia_lib_api_ERR_API_PARAM=0x7f070046;
        public static final int com_minenia_lib_api_ERR_API_PASSWORD=0x7f070047;
        public static final int com_minenia_lib_api_ERR_API_EMAIL=0x7f070048;
        public static final int com_minenia_lib_api_ERR_API_REJECT_USER=0x7f070049;
        public static final int com_minenia_lib_api_ERR_API_MINENIA_ID=0x7f07004a;
        public static final int com_minenia_lib_api_ERR_API_THEME_ID=0x7f07004b;
        public static final int com_minenia_lib_api_ERR_API_TOKEN=0x7f07004c;
        public static final int com_minenia_lib_api_ERR_API_PASSWORD_LENGTH=0x7f07004d;
        public static final int com_minenia_lib_api_ERR_API_PASSWORD_TYPE=0x7f07004e;
        public static final int com_minenia_lib_api_ERR_API_EMAIL_LENGTH=0x7f07004f;
        public static final int com_minenia_lib_api_ERR_API_EMAIL_OTHER=0x7f070050;
        public static final int com_minenia_lib_api_ERR_API_EMAIL_OWN=0x7f070051;
        public static final int com_minenia_lib_api_ERR_API_ALPHA=0x7f070052;
        public static final int com_minenia_lib_api_ERR_API_PHONE=0x7f070053;
        public static final int com_minenia_lib_api_ERR_API_ID_PWD_PAIR=0x7f070056;
        public static final int com_minenia_lib_api_ERR_API_PASSWORD_REPEAT=0x7f070055;
        public static final int com_minenia_lib_api_ERR_API_FILE_UPLOAD=0x7f070057;
        public static final int com_minenia_lib_api_ERR_API_FILE_DATA=0x7f070058;
        public static final int com_minenia_lib_api_ERR_API_FILE_TYPE=0x7f070059;
        public static final int com_minenia_lib_api_ERR_API_FILE_SIZE=0x7f07005a;
        public static final int com_minenia_lib_api_ERR_API_IMG_UPLOAD=0x7f07005b;
        public static final int com_minenia_lib_api_ERR_API_IMG_DATA=0x7f07005c;
        public static final int com_minenia_lib_api_ERR_API_IMG_TYPE=0x7f07005d;
        public static final int com_minenia_lib_api_ERR_API_IMG_SIZE=0x7f07005e;
        public static final int com_minenia_lib_api_ERR_API_NO_USER=0x7f07005f;
        public static final int com_minenia_lib_api_ERR_API_BOOK_NOT_EXIST=0x7f070060;
        public static final int com_minenia_lib_api_ERR_API_BOOK_NOT_OPEN=0x7f070061;
        public static final int com_minenia_lib_api_ERR_API_BOOK_NOT_WRITE=0x7f070062;
        public static final int com_minenia_lib_api_ERR_API_BOOK_TIMER=0x7f070063;
        public static final int com_minenia_lib_api_ERR_API_BOOK_PSWD=0x7f070064;
        public static final int com_minenia_lib_api_ERR_API_CHIP_NOT_EXIST=0x7f070065;
        public static final int com_minenia_lib_api_ERR_API_CHIP_NOT_OPEN=0x7f070066;
        public static final int com_minenia_lib_api_ERR_API_CHIP_NOT_DELETE=0x7f070067;
        public static final int com_minenia_lib_api_ERR_API_CHIP_NO_THUMBNAIL=0x7f070068;
        public static final int com_minenia_lib_api_ERR_API_CHIP_X_MARKING=0x7f070069;
        public static final int com_minenia_lib_api_ERR_API_COMMENT_NOT_EXIST=0x7f07006a;
        public static final int com_minenia_lib_api_ERR_API_COMMENT_NOT_DELETE=0x7f07006b;
        public static final int com_minenia_lib_api_ERR_API_COMMENT_NO_ID=0x7f07006c;
        public static final int com_minenia_lib_api_ERR_API_SUTEKI_NOT_EXIST=0x7f07006d;
        public static final int com_minenia_lib_api_ERR_API_SUTEKI_NOT_DELTE=0x7f07006e;
        public static final int com_minenia_lib_api_ERR_API_SUTEKI_NO_ID=0x7f070070;
        public static final int com_minenia_lib_api_ERR_API_SUTEKI_IS_ON=0x7f07006f;
        public static final int com_minenia_lib_api_ERR_API_SYSTEM=0x7f070044;

        public static final int app_name = 0x7f070071;
        public static final int minenia_lib_start_user_agent = 0x7f070073;
        public static final int minenia_lib_copy_right = 0x7f070072;
        public static final int minenia_lib_start_catch = 0x7f070074;
        public static final int minenia_lib_start_wellcome = 0x7f070075;
        public static final int minenia_lib_start_entry_msg = 0x7f070076;
        public static final int minenia_lib_start_entry_btn = 0x7f070077;
        public static final int minenia_lib_start_create_btn_msg = 0x7f070078;
        public static final int minenia_lib_start_create_btn = 0x7f070079;
        public static final int minenia_lib_start_setui_btn = 0x7f07007a;
        public static final int minenia_lib_start_setui_btn2 = 0x7f07007b;
        public static final int minenia_lib_start_userpolicy = 0x7f07007c;
        public static final int minenia_lib_start_login_msg = 0x7f07007d;
        public static final int minenia_lib_start_login_btn = 0x7f07007e;
        public static final int minenia_lib_start_login_title = 0x7f07007f;
        public static final int minenia_lib_start_login_id = 0x7f070080;
        public static final int minenia_lib_start_login_id_land = 0x7f070081;
        public static final int minenia_lib_start_login_pwd = 0x7f070082;
        public static final int minenia_lib_start_login_exp = 0x7f070084;
        public static final int minenia_lib_start_cancel_btn = 0x7f070083;
        public static final int minenia_lib_start_create_title = 0x7f070085;
        public static final int minenia_lib_start_create_msg = 0x7f070086;
        public static final int minenia_lib_start_create_msg_email = 0x7f070087;
        public static final int minenia_lib_start_create_phone = 0x7f070088;
        public static final int minenia_lib_start_create_email = 0x7f070089;
        public static final int minenia_lib_start_create_password = 0x7f07008a;
        public static final int minenia_lib_start_create_password_hint1 = 0x7f07008b;
        public static final int minenia_lib_start_create_password_hint2 = 0x7f07008c;
        public static final int minenia_lib_start_create_done_msg = 0x7f07008e;
        public static final int minenia_lib_start_create_done_title = 0x7f07008d;
        public static final int minenia_lib_start_setui_title = 0x7f07008f;
        public static final int minenia_lib_start_setui_msg = 0x7f070090;
        public static final int minenia_lib_start_setui_title2 = 0x7f070091;
        public static final int minenia_lib_start_setui_msg2 = 0x7f070092;
        public static final int minenia_lib_start_ui_title = 0x7f070093;
        public static final int minenia_lib_start_ui_msg_account_null = 0x7f070094;
        public static final int minenia_lib_start_ui_msg_account_not_auth = 0x7f070095;
        public static final int minenia_lib_start_ui_msg_account_error = 0x7f070097;
        public static final int minenia_lib_start_ui_msg_account_done = 0x7f070096;
        public static final int minenia_lib_start_ui_account_null = 0x7f070098;
        public static final int minenia_lib_start_ui_account_not_auth = 0x7f070099;
        public static final int minenia_lib_start_ui_setui_btn = 0x7f07009a;
        public static final int minenia_lib_start_ui_re_setui_btn = 0x7f07009b;
        public static final int minenia_lib_start_ERR_PHONENO = 0x7f07009c;
        public static final int minenia_lib_start_ERR_NO_PHONENO = 0x7f07009d;
        public static final int minenia_lib_start_ERR_NOT_MATCH_PHONENO = 0x7f07009e;
        public static final int minenia_lib_start_ERR_PWD1_NULL = 0x7f07009f;
        public static final int minenia_lib_start_ERR_PWD2_NULL = 0x7f0700a0;
        public static final int minenia_lib_start_ERR_PWD_NOT_CORECT = 0x7f0700a1;
        public static final int minenia_lib_start_ERR_PWD_FORMAT = 0x7f0700a2;
        public static final int minenia_lib_start_ERR_EMAIL_NULL = 0x7f0700a3;
        public static final int minenia_lib_start_ERR_EMAIL_FORMAT = 0x7f0700a4;
        public static final int minenia_lib_start_ERR_ID_FORMAT = 0x7f0700a5;
        public static final int minenia_lib_start_ERR_ID_NULL = 0x7f0700a6;
        public static final int minenia_lib_start_setting_rgeistry_title = 0x7f0700a7;
        public static final int minenia_lib_start_setting_rgeistry_summary = 0x7f0700a8;
        public static final int minenia_lib_start_setting_account_done = 0x7f0700a9;
        public static final int minenia_lib_report_violation = 0x7f0700aa;
        public static final int minenia_lib_recommend_msg = 0x7f0700ab;
        public static final int minenia_lib_recommend_line = 0x7f0700ac;
        public static final int minenia_lib_recommend_sms = 0x7f0700ad;
        public static final int minenia_lib_recommend_email = 0x7f0700ae;
        public static final int minenia_lib_recommend_etc = 0x7f0700af;
        public static final int minenia_lib_recommend_qr_ap = 0x7f0700b1;
        public static final int minenia_lib_recommend_qr_gp = 0x7f0700b0;

        public static final int minenia_lib_send_mail_subject = 0x7f0700b3;
        public static final int minenia_lib_send_mail_body = 0x7f0700b4;
        public static final int minenia_lib_recommend_send = 0x7f0700b2;
    }
    public static final class style {
        public static final int com_facebook_loginview_default_style = 0x7f060005;
        public static final int com_facebook_loginview_silver_style = 0x7f060006;

        public static final int minenia_lib_start_StartLayout = 0x7f06000a;
        public static final int minenia_lib_start_StartLogo = 0x7f06000b;
        public static final int minenia_lib_start_StartCatch = 0x7f06000c;
        public static final int minenia_lib_start_StartMsg = 0x7f06000d;
        public static final int minenia_lib_start_SubMsg = 0x7f06000e;
        public static final int minenia_lib_start_DlgButton = 0x7f060009;
        public static final int minenia_lib_start_EditText = 0x7f060008;
        public static final int OverlayBtnStyle = 0x7f060007;
        public static final int minenia_lib_start_StartButton = 0x7f06000f;
        public static final int minenia_lib_start_CreateButton = 0x7f060010;
        public static final int minenia_lib_start_LoginButton = 0x7f060011;
        public static final int minenia_lib_start_CopyRight = 0x7f060012;
        public static final int minenia_lib_start_LoginLayout = 0x7f060013;
        public static final int minenia_lib_start_LoginTitle = 0x7f060014;
        public static final int minenia_lib_start_TextTitle = 0x7f060015;
        public static final int minenia_lib_start_PolicyTitle = 0x7f060016;
        public static final int minenia_lib_start_LoginID = 0x7f060017;
        public static final int minenia_lib_start_LoginPWD = 0x7f060018;
        public static final int minenia_lib_start_CreateLayout = 0x7f060019;
        public static final int minenia_lib_start_AppBaseTheme = 0x7f06001a;
        public static final int minenia_lib_start_AppTheme = 0x7f06001b;
    }
    public static final class color {

        public static final int com_facebook_picker_search_bar_background = 0x7f080017;
        public static final int com_facebook_picker_search_bar_text = 0x7f080018;
        public static final int com_facebook_blue = 0x7f080019;
        public static final int com_facebook_usersettingsfragment_connected_text_color = 0x7f08001a;
        public static final int com_facebook_usersettingsfragment_connected_shadow_color = 0x7f08001b;
        public static final int com_facebook_loginview_text_color = 0x7f08001d;
        public static final int com_facebook_usersettingsfragment_not_connected_text_color = 0x7f08001c;

        public static final int minenia_lib_start_textNormal = 0x7f08001f;
        public static final int minenia_lib_start_textStrong = 0x7f08001e;
        public static final int minenia_lib_start_textAccent = 0x7f080021;
        public static final int minenia_lib_start_textButton = 0x7f080020;
        public static final int minenia_lib_start_textStart = 0x7f080022;
        public static final int minenia_lib_start_textCreate = 0x7f080023;
        public static final int minenia_lib_start_textLogin = 0x7f080024;
        public static final int minenia_lib_start_textError = 0x7f080025;
        public static final int minenia_lib_start_polocyBg = 0x7f080026;
    }
    public static final class styleable {
        public static final int[] com_facebook_friend_picker_fragment = new int[] {
            R.attr.multi_select };
        public static final int com_facebook_friend_picker_fragment_multi_select = 0;
        public static final int[] com_facebook_login_view = new int[] {
            R.attr.confirm_logout,
            R.attr.fetch_user_info,
            R.attr.login_text,
            R.attr.logout_text };
        public static final int com_facebook_login_view_confirm_logout = 0;
        public static final int com_facebook_login_view_fetch_user_info = 1;
        public static final int com_facebook_login_view_login_text = 2;
        public static final int com_facebook_login_view_logout_text = 3;
        public static final int[] com_facebook_picker_fragment = new int[] {
            R.attr.show_pictures,
            R.attr.extra_fields,
            R.attr.show_title_bar,
            R.attr.title_text,
            R.attr.done_button_text,
            R.attr.title_bar_background,
            R.attr.done_button_background };
        public static final int com_facebook_picker_fragment_done_button_background = 6;
        public static final int com_facebook_picker_fragment_done_button_text = 4;
        public static final int com_facebook_picker_fragment_extra_fields = 1;
        public static final int com_facebook_picker_fragment_show_pictures = 0;
        public static final int com_facebook_picker_fragment_show_title_bar = 2;
        public static final int com_facebook_picker_fragment_title_bar_background = 5;
        public static final int com_facebook_picker_fragment_title_text = 3;
        public static final int[] com_facebook_place_picker_fragment = new int[] {
            R.attr.radius_in_meters,
            R.attr.results_limit,
            R.attr.search_text,
            R.attr.show_search_box };
        public static final int com_facebook_place_picker_fragment_radius_in_meters = 0;
        public static final int com_facebook_place_picker_fragment_results_limit = 1;
        public static final int com_facebook_place_picker_fragment_search_text = 2;
        public static final int com_facebook_place_picker_fragment_show_search_box = 3;
        public static final int[] com_facebook_profile_picture_view = new int[] {
            R.attr.preset_size,
            R.attr.is_cropped };
        public static final int com_facebook_profile_picture_view_is_cropped = 1;
        public static final int com_facebook_profile_picture_view_preset_size = 0;
        public static final int[] minenia_lib_start_AppBaseTheme = new int[] {
            R.attr.LoginBtnBackground};
        public static final int minenia_lib_start_AppBaseTheme_LoginBtnBackground = 0;
    }
}
