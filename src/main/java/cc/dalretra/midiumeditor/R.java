package cc.dalretra.midiumeditor;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int app_icon_art = 2131165303;

        public static int connection_background = 2131165314;

        public static int connection_search = 2131165315;

        public static int native_action_account = 2131165401;

        public static int native_action_ai = 2131165402;

        public static int native_action_background = 2131165403;

        public static int native_action_backup = 2131165404;

        public static int native_action_update = 2131165405;

        public static int native_back = 2131165406;

        public static int native_bank_add = 2131165407;

        public static int native_bank_six = 2131165408;

        public static int native_check = 2131165409;

        public static int native_disconnect = 2131165410;

        public static int native_display = 2131165411;

        public static int native_down = 2131165412;

        public static int native_forward = 2131165413;

        public static int native_nav_chevron = 2131165414;

        public static int native_nav_control = 2131165415;

        public static int native_nav_midi = 2131165416;

        public static int native_nav_processor = 2131165417;

        public static int native_power = 2131165418;

        public static int native_save = 2131165419;

        public static int native_tab_edit = 2131165420;

        public static int native_tab_manage = 2131165421;

        public static int native_tab_processor = 2131165422;

        public static int native_tab_settings = 2131165423;

        public static int native_tuner = 2131165424;

        public static int pedal_fx_activity = 2131165439;

        public static int pedal_fx_audio_waveform = 2131165440;

        public static int pedal_fx_circle_dashed = 2131165441;

        public static int pedal_fx_infinity = 2131165442;

        public static int pedal_fx_layers_2 = 2131165443;

        public static int pedal_fx_move_vertical = 2131165444;

        public static int pedal_fx_repeat_2 = 2131165445;

        public static int pedal_fx_sliders_vertical = 2131165446;

        public static int pedal_fx_trending_up = 2131165447;

        public static int pedal_fx_waves = 2131165448;

        public static int pedal_kpp_amp = 2131165449;

        public static int pedal_kpp_cab = 2131165450;

        public static int pedal_kpp_chorus = 2131165451;

        public static int pedal_kpp_compressor = 2131165452;

        public static int pedal_kpp_delay = 2131165453;

        public static int pedal_kpp_distortion = 2131165454;

        public static int pedal_kpp_gate = 2131165455;

        public static int pedal_kpp_reverb = 2131165456;

        public static int pedal_sliders_horizontal = 2131165457;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131558400;
    }

    public static final class style {
        private style() {}

        public static int AppTheme = 2131755019;

        public static int AppThemeBase = 2131755020;

        public static int NativeAppTheme = 2131755329;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 2131886080;

        public static int update_paths = 2131886085;
    }
}
