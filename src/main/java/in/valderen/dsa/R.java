package in.valderen.dsa;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int dsa_acc = 2131034159;
        public static int dsa_bg = 2131034160;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_foreground = 2131165277;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131492864;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131558428;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_DSA = 2131624202;
    }

    public static final class xml {
        private xml() {
        }

        public static int network_security_config = 2131755008;
    }
}
