package com.zenmerel.ridviewer;

/** Application resource ID constants. */
public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_aircraft = 2130771968;

        public static int ic_alert = 2130771969;

        public static int ic_ar = 2130771970;

        public static int ic_bluetooth = 2130771971;

        public static int ic_check = 2130771972;

        public static int ic_chevron_left = 2130771973;

        public static int ic_chevron_right = 2130771974;

        public static int ic_close = 2130771975;

        public static int ic_copy = 2130771976;

        public static int ic_delete = 2130771977;

        public static int ic_firmware = 2130771978;

        public static int ic_history = 2130771979;

        public static int ic_navigation = 2130771980;

        public static int ic_open_external = 2130771981;

        public static int ic_power = 2130771982;

        public static int ic_profile = 2130771983;

        public static int ic_radar = 2130771984;

        public static int ic_sync = 2130771985;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2130837504;

        public static int ic_launcher_round = 2130837505;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2130903040;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2130968576;

        public static int ArTheme = 2130968577;

        private style() {}
    }
}
