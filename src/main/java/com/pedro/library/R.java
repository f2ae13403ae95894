package com.pedro.library;

public final class R {
    private R() {}

    public static final class attr {
        public static int aspectRatioMode = 2130771973;
        public static int isFlipHorizontal = 2130771996;
        public static int isFlipVertical = 2130771997;

        private attr() {}
    }

    public static final class id {
        public static int adjust = 2131034151;
        public static int fill = 2131034168;
        public static int none = 2131034188;

        private id() {}
    }

    public static final class styleable {
        public static int[] OpenGlView = {2130771973, 2130771996, 2130771997};
        public static int OpenGlView_aspectRatioMode = 0;
        public static int OpenGlView_isFlipHorizontal = 1;
        public static int OpenGlView_isFlipVertical = 2;

        private styleable() {}
    }
}
