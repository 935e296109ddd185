package org.taldador.instagram;

public final class R {
    private R() {
    }

    public static final class layout {
        private layout() {
        }

        public static final int auth_web = 2131492927;
    }

    public static final class id {
        private id() {
        }

        public static final int login = 2131296772;
        public static final int title = 2131297039;
    }
}
