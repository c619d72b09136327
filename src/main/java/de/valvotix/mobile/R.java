package de.valvotix.mobile;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int ic_launcher = 2130771968;

        private drawable() {
        }
    }

    public static final class style {
        public static int AppTheme = 2130837504;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 2130903040;

        private xml() {
        }
    }
}
