package com.soltedex.app;

public final class R {
    private R() {}

    public static final class raw {
        public static int soltedex_msg = 2131623943;
        public static int lembrete_sino = 2131623940; // R.raw.lembrete_sino
        public static int lembrete_alegre = 2131623938; // R.raw.lembrete_alegre
        public static int lembrete_manha = 2131623939;
        public static int lembrete_suave = 2131623941;
        public static int lembrete_violao = 2131623942;

        private raw() {}
    }
    public static final class color {
        public static int ic_launcher_background = 2131099719;
        public static int splash_background = 2131099749;

        private color() {}
    }
    public static final class drawable {
        public static int banner = 2131230802;
        public static int ic_stat_soltedex = 2131230840;
        public static int launch_background = 2131230841;
        public static int splash_logo = 2131230855;

        private drawable() {}
    }
    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;

        private mipmap() {}
    }
    public static final class string {
        public static int gcm_defaultSenderId = 2131689550;
        public static int google_api_key = 2131689554;
        public static int google_app_id = 2131689555;
        public static int google_crash_reporting_api_key = 2131689556;
        public static int google_storage_bucket = 2131689557;
        public static int project_id = 2131689558;

        private string() {}
    }
    public static final class style {
        public static int LaunchTheme = 2131755170;
        public static int NormalTheme = 2131755171;

        private style() {}
    }
    public static final class xml {
        public static int data_extraction_rules = 2131886080;
        public static int network_security_config = 2131886084;

        private xml() {}
    }
}
