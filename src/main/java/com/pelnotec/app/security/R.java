package com.pelnotec.app.security;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131034145;
        public static int grey_500 = 2131034217;
        public static int orange_500 = 2131034876;
        public static int purple_500 = 2131034885;
        public static int purple_700 = 2131034886;
        public static int teal_200 = 2131034899;
        public static int teal_700 = 2131034900;
        public static int white = 2131034903;

        private color() {
        }
    }

    public static final class drawable {
        public static int button_background = 2131165314;
        public static int button_blue_background = 2131165315;
        public static int button_orange_background = 2131165316;
        public static int circle_background = 2131165317;
        public static int edittext_border = 2131165342;
        public static int ic_arrow_back = 2131165345;
        public static int ic_arrow_right = 2131165347;
        public static int ic_close = 2131165356;
        public static int ic_company_logo = 2131165357;
        public static int ic_help_circle = 2131165358;
        public static int ic_launcher_background = 2131165360;
        public static int ic_more_horiz = 2131165364;
        public static int ic_qr_code_scan = 2131165369;
        public static int logo = 2131165372;
        public static int platform_description = 2131165445;
        public static int qr_code = 2131165446;

        private drawable() {
        }
    }

    public static final class id {
        public static int about_content = 2131230734;
        public static int account_input = 2131230770;
        public static int account_input_layout = 2131230771;
        public static int agreement_checkbox = 2131230797;
        public static int app_logo = 2131230807;
        public static int app_name = 2131230808;
        public static int app_version = 2131230809;
        public static int authentication_status_text = 2131230813;
        public static int authenticator_card = 2131230814;
        public static int authenticator_code = 2131230815;
        public static int back_button = 2131230821;
        public static int barcode_scanner = 2131230822;
        public static int bind_game_button = 2131230829;
        public static int bind_time = 2131230830;
        public static int bottom_guideline = 2131230833;
        public static int bottom_navigation_bar = 2131230834;
        public static int btn_cancel = 2131230839;
        public static int btn_developer = 2131230840;
        public static int btn_get_code = 2131230841;
        public static int btn_login_register = 2131230842;
        public static int btn_submit = 2131230843;
        public static int cancel_button = 2131230847;
        public static int cb_privacy_policy = 2131230849;
        public static int cb_user_agreement = 2131230850;
        public static int close_button = 2131230867;
        public static int code_error_text = 2131230869;
        public static int company_address = 2131230871;
        public static int company_logo = 2131230872;
        public static int company_name_chinese = 2131230873;
        public static int company_name_english = 2131230874;
        public static int confirm_button = 2131230877;
        public static int confirm_id_card_error_text = 2131230878;
        public static int continue_button = 2131230884;
        public static int copy_button = 2131230887;
        public static int copyright_text = 2131230888;
        public static int countdown_text = 2131230890;
        public static int current_time_label = 2131230894;
        public static int current_time_text = 2131230895;
        public static int description_text = 2131230907;
        public static int device_id_text = 2131230913;
        public static int disclaimer_text = 2131230921;
        public static int divider = 2131230923;
        public static int divider_line = 2131230924;
        public static int equipment_id_text = 2131230947;
        public static int error_message = 2131230948;
        public static int et_code = 2131230950;
        public static int et_confirm_id_card = 2131230951;
        public static int et_id_card = 2131230952;
        public static int et_name = 2131230953;
        public static int et_phone = 2131230954;
        public static int game_account = 2131230978;
        public static int game_account_text = 2131230979;
        public static int game_authenticator_title = 2131230980;
        public static int game_item_foreground = 2131230981;
        public static int game_list_headers = 2131230982;
        public static int game_list_recycler_view = 2131230983;
        public static int game_name_container = 2131230984;
        public static int game_name_input = 2131230985;
        public static int game_name_input_layout = 2131230986;
        public static int get_code_button = 2131230987;
        public static int get_verification_code_button = 2131230988;
        public static int help_button = 2131230998;
        public static int help_content = 2131230999;
        public static int help_title = 2131231000;
        public static int id_card_error_text = 2131231011;
        public static int iv_logo = 2131231024;
        public static int logo_imageView = 2131231038;
        public static int menu_recycler_view = 2131231065;
        public static int more_button_layout = 2131231075;
        public static int name_error_text = 2131231101;
        public static int name_input = 2131231102;
        public static int password_input = 2131231147;
        public static int password_input_layout = 2131231148;
        public static int phone_error_text = 2131231155;
        public static int phone_input_1 = 2131231156;
        public static int phone_input_2 = 2131231157;
        public static int phone_input_3 = 2131231158;
        public static int phone_input_container = 2131231159;
        public static int phone_label = 2131231160;
        public static int phone_number_display_text = 2131231161;
        public static int phone_number_text = 2131231162;
        public static int platform = 2131231164;
        public static int platform_description = 2131231165;
        public static int platform_text = 2131231166;
        public static int privacy_content_text = 2131231170;
        public static int progress_bar = 2131231171;
        public static int qr_code_image = 2131231174;
        public static int register_time_text = 2131231178;
        public static int reserved_phone_label = 2131231180;
        public static int result_text = 2131231181;
        public static int right_arrow = 2131231185;
        public static int scan_button_layout = 2131231194;
        public static int serial_number_text = 2131231214;
        public static int submit_button = 2131231252;
        public static int title_text = 2131231290;
        public static int top_divider = 2131231294;
        public static int tv_app_name = 2131231307;
        public static int tv_loading = 2131231308;
        public static int tv_privacy_policy = 2131231309;
        public static int tv_user_agreement = 2131231310;
        public static int tv_version = 2131231311;
        public static int unbind_button = 2131231312;
        public static int unbind_button_background = 2131231313;
        public static int user_info_container = 2131231319;
        public static int verification_code_input = 2131231320;
        public static int verification_code_input_layout = 2131231321;
        public static int verify_button = 2131231322;
        public static int webview = 2131231334;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_about = 2131427356;
        public static int activity_bind_game = 2131427357;
        public static int activity_game_platform_help = 2131427358;
        public static int activity_help = 2131427359;
        public static int activity_login = 2131427360;
        public static int activity_logout = 2131427361;
        public static int activity_main = 2131427362;
        public static int activity_privacy_policy = 2131427363;
        public static int activity_real_name_auth = 2131427364;
        public static int activity_scanner = 2131427365;
        public static int activity_slider_verification = 2131427366;
        public static int activity_splash = 2131427367;
        public static int activity_time_verification = 2131427368;
        public static int activity_unbind_verification = 2131427369;
        public static int activity_user_info = 2131427370;
        public static int activity_verification_code = 2131427371;
        public static int bottom_navigation_bar = 2131427372;
        public static int item_game = 2131427391;
        public static int item_menu = 2131427392;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int cancel = 2131755052;
        public static int code = 2131755057;
        public static int confirm_id_card = 2131755076;
        public static int confirm_id_card_required = 2131755077;
        public static int getcode = 2131755084;
        public static int help_content = 2131755085;
        public static int id_card = 2131755088;
        public static int id_card_mismatch = 2131755089;
        public static int id_card_required = 2131755090;
        public static int input_confirm_id_card = 2131755091;
        public static int input_id_card = 2131755092;
        public static int input_name = 2131755093;
        public static int inputcode = 2131755094;
        public static int inputmobile = 2131755095;
        public static int invalid_id_card = 2131755096;
        public static int loginandregister = 2131755107;
        public static int menu = 2131755146;
        public static int mobile = 2131755147;
        public static int name = 2131755210;
        public static int name_required = 2131755211;
        public static int real_name_auth = 2131755217;
        public static int submit = 2131755225;
        public static int todo = 2131755226;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_MyApplication = 2131820664;
        public static int Theme_MyApplication = 2131821173;
        public static int Theme_MyApplication_Dialog = 2131821174;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int network_security_config = 2131951618;

        private xml() {
        }
    }
}
