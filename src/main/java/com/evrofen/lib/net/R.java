package com.evrofen.lib.net;

public final class R {
    public static final class drawable {
        public static final int btn_frame_white_blue_selector=2130837596;
    }
    public static final class id {
        public static final int btnProgressCancel=2131296496;
        public static final int btnProgressOK=2131296495;
        public static final int listOverlay=2131296494;
        public static final int loOverlay=2131296340;
        public static final int pgbCircle=2131296341;
        public static final int pgbProgress=2131296493;
        public static final int txtProgressMsg=2131296492;
        public static final int txtProgressTitle=2131296491;
    }
    public static final class layout {
        public static final int overlayer=2130903092;
        public static final int overlayer_list_item=2130903093;
    }
    public static final class style {
        public static final int OverlayBtnStyle=2131099655;
    }
}
