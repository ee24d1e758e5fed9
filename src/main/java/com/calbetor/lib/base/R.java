package com.calbetor.lib.base;

public final class R {
    private R() {
    }

    public static final class integer {
        private integer() {
        }

        public static int pdd_facebook_core = 2131427342;
        public static int pdd_firebase_app = 2131427343;
        public static int pdd_plugin_ad = 2131427344;
        public static int pdd_plugin_analytics = 2131427345;
        public static int pdd_plugin_base = 2131427346;
    }
}
