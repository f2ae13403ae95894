package com.tallevex.live;

public final class R {
    private R() {}

    public static final class color {
        public static int thor_ambre = 2130837510;
        public static int thor_bleu = 2130837511;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2130968582;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;

        private mipmap() {}
    }

    public static final class style {
        public static int Theme_ThorLive = 2131427337;

        private style() {}
    }
}
