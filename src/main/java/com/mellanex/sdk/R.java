package com.mellanex.sdk;

public final class R {
    private R() {
    }

    public static final class style {
        private style() {
        }

        public static final int dialog = 0x7f0e016e;
    }

    public static final class string {
        private string() {
        }


        public static final int facebook_app_id = 0x7f0d0036;

        public static final int facebook_client_token = 0x7f0d0037;

        public static final int fb_login_protocol_scheme = 0x7f0d003b;
    }
}
