package com.alrorix.kiosk;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {}
        public static int connection_dialog_bg = 2131034159;
        public static int input_stroke = 2131034208;
        public static int pin_dot_fill_light = 2131034862;
        public static int pin_dot_stroke_light = 2131034863;
        public static int popup_background = 2131034864;
        public static int popup_card_elevation = 2131034865;
        public static int popup_dim = 2131034866;
        public static int popup_text = 2131034867;
        public static int popup_text_secondary = 2131034868;
        public static int primary = 2131034869;
        public static int status_bar_bg = 2131034884;
        public static int status_icon = 2131034885;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_popup_card = 2131165305;
        public static int ic_battery_status = 2131165320;
        public static int ic_launcher_background = 2131165330;
        public static int ic_launcher_foreground = 2131165331;
        public static int ic_launcher_logo = 2131165332;
        public static int ic_wifi_off_status = 2131165341;
        public static int ic_wifi_status = 2131165342;
        public static int input_bg_light = 2131165343;
        public static int pin_dot_empty = 2131165416;
        public static int pin_dot_empty_light = 2131165417;
        public static int pin_dot_filled = 2131165418;
        public static int pin_dot_filled_light = 2131165419;
        public static int status_bar_bg = 2131165420;
    }

    public static final class id {
        private id() {}
        public static int btn0 = 2131230818;
        public static int btn1 = 2131230819;
        public static int btn2 = 2131230820;
        public static int btn3 = 2131230821;
        public static int btn4 = 2131230822;
        public static int btn5 = 2131230823;
        public static int btn6 = 2131230824;
        public static int btn7 = 2131230825;
        public static int btn8 = 2131230826;
        public static int btn9 = 2131230827;
        public static int btnBack = 2131230828;
        public static int btnClose = 2131230829;
        public static int btnCloseDialog = 2131230830;
        public static int btnExitApp = 2131230831;
        public static int btnSave = 2131230832;
        public static int connectionMessage = 2131230858;
        public static int connectionOverlay = 2131230859;
        public static int connectionOverlayContent = 2131230860;
        public static int editKioskPin = 2131230909;
        public static int editWebUrl = 2131230910;
        public static int errorLayout = 2131230919;
        public static int errorMessage = 2131230920;
        public static int pinDot1 = 2131231092;
        public static int pinDot2 = 2131231093;
        public static int pinDot3 = 2131231094;
        public static int pinDot4 = 2131231095;
        public static int progressBar = 2131231099;
        public static int retryButton = 2131231106;
        public static int settingsScrollView = 2131231137;
        public static int statusBarLayout = 2131231171;
        public static int statusBatteryIcon = 2131231172;
        public static int statusBatteryPercent = 2131231173;
        public static int statusWifiIcon = 2131231174;
        public static int switchCheckInternet = 2131231180;
        public static int switchCheckWifi = 2131231181;
        public static int switchKioskMode = 2131231182;
        public static int switchLockLandscape = 2131231183;
        public static int switchPullToReload = 2131231184;
        public static int switchShowStatusIcons = 2131231185;
        public static int touchOverlay = 2131231223;
        public static int webView = 2131231247;
    }

    public static final class style {
        private style() {}
        public static int Theme_KioskWebView = 2131755559;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131689500;
        public static int cancel = 2131689515;
        public static int confirm = 2131689520;
        public static int connection_waiting = 2131689521;
        public static int dialog_ok = 2131689522;
        public static int error_loading = 2131689525;
        public static int error_network = 2131689526;
        public static int exit_code_hint = 2131689527;
        public static int exit_kiosk_message = 2131689528;
        public static int exit_kiosk_title = 2131689529;
        public static int exit_success = 2131689530;
        public static int loading = 2131689537;
        public static int msg_internet_disconnected = 2131689576;
        public static int msg_wifi_disconnected = 2131689577;
        public static int pin_back = 2131689645;
        public static int pin_close = 2131689646;
        public static int pin_entry_title = 2131689647;
        public static int retry = 2131689648;
        public static int settings_check_internet = 2131689653;
        public static int settings_check_wifi = 2131689654;
        public static int settings_close = 2131689655;
        public static int settings_exit_app = 2131689656;
        public static int settings_kiosk_mode = 2131689657;
        public static int settings_kiosk_pin = 2131689658;
        public static int settings_lock_landscape = 2131689659;
        public static int settings_pin_hint = 2131689660;
        public static int settings_pin_must_4 = 2131689661;
        public static int settings_pull_to_reload = 2131689662;
        public static int settings_save = 2131689663;
        public static int settings_saved = 2131689664;
        public static int settings_show_status_icons = 2131689665;
        public static int settings_title = 2131689666;
        public static int settings_web_url = 2131689667;
        public static int settings_web_url_hint = 2131689668;
        public static int wrong_code = 2131689672;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class xml {
        private xml() {}
        public static int device_admin = 2131886080;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
        public static int activity_pin_entry = 2131427357;
        public static int activity_settings = 2131427358;
        public static int dialog_connection_lost = 2131427375;
        public static int fragment_pin_entry = 2131427376;
        public static int fragment_settings = 2131427377;
    }
}
