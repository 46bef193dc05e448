package com.caltetro.jlbb;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int colorAccent = 2131034158;
        public static final int colorPrimary = 2131034159;
        public static final int colorPrimaryDark = 2131034160;

        private color() {
        }
    }

    public static final class drawable {
        public static final int ic_launcher_background = 2131165287;
        public static final int ic_launcher_foreground = 2131165288;

        private drawable() {
        }
    }

    public static final class id {
        public static final int loading = 2131230923;
        public static final int loadingFrame = 2131230924;
        public static final int web = 2131231137;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131492864;
        public static final int ic_launcher_round = 2131492865;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int app_name = 2131623963;

        private string() {
        }
    }

    public static final class style {
        public static final int AppTheme = 2131689480;
        public static final int Theme_聚力八八 = 2131689939;

        private style() {
        }
    }

    public static final class xml {
        public static final int file_paths = 2131820544;

        private xml() {
        }
    }
}
