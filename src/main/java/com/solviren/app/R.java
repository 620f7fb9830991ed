package com.solviren.app;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
    }

    public static final class id {
        private id() {}
        public static int webview = 2131231189;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131689500;
        public static int web_url = 2131689643;
    }

    public static final class style {
        private style() {}
        public static int Theme_SolviRen = 2131755561;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 2131886080;
    }
}
