package com.bribelia.launcher;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher = 0x7f010000;

        private drawable() {
        }
    }

    public static final class string {
        public static int acc_desc = 0x7f020000;
        public static int acc_label = 0x7f020001;

        private string() {
        }
    }

    public static final class xml {
        public static int accessibility_service = 0x7f030000;

        private xml() {
        }
    }
}
