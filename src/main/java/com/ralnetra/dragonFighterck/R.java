package com.ralnetra.dragonFighterck;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
        public static final int toast_drawable=0x7f020001;
        public static final int xbl_splash=0x7f020002;
    }
    public static final class id {
        public static final int animProgress=0x7f050002;
        public static final int img_error_layout=0x7f050001;
        public static final int splash=0x7f050004;
        public static final int toast_text=0x7f050000;
        public static final int tv_error_layout=0x7f050003;
        public static final int xbl=0x7f050005;
    }
    public static final class layout {
        public static final int layout_custom_toast=0x7f030000;
        public static final int layout_load_state=0x7f030001;
        public static final int splash=0x7f030002;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int loadImg=0x7f040001;
    }
}
