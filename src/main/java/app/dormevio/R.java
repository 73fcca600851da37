package app.dormevio;

public final class R {
    private R() {}

    public static final class animator {
        public static int draw_arch = 0x7f010000;
        public static int draw_stem = 0x7f010001;
        public static int pop_dot_x = 0x7f010002;
        public static int pop_dot_y = 0x7f010003;

        private animator() {}
    }

    public static final class color {
        public static int base = 0x7f020000;
        public static int coral = 0x7f020001;
        public static int ink = 0x7f020002;
        public static int lime = 0x7f020003;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f030000;
        public static int ic_launcher_mono = 0x7f030001;
        public static int lock_mark = 0x7f030002;
        public static int splash_icon = 0x7f030003;
        public static int splash_legacy = 0x7f030004;
        public static int splash_static = 0x7f030005;
        public static int splash_vector = 0x7f030006;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f040000;

        private mipmap() {}
    }

    public static final class style {
        public static int Theme_DormeVio = 0x7f050000;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f060000;
        public static int data_extraction_rules = 0x7f060001;

        private xml() {}
    }
}
