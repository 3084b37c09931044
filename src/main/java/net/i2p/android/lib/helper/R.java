package net.i2p.android.lib.helper;

public final class R {
    public static final class string {
        public static final int app_name = 0x7f080051;
        public static final int install_i2p_android;
        public static final int market_i2p_android;
        public static final int no;
        public static final int start_i2p_android;
        public static final int would_you_like_to_start_i2p_android;
        public static final int yes;
        public static final int you_must_have_i2p_android;

        static {
            install_i2p_android = 0x7f0800d3;
            market_i2p_android = 0x7f0802ad;
            no = 0x7f0800d4;
            start_i2p_android = 0x7f0800d5;
            would_you_like_to_start_i2p_android = 0x7f0800d6;
            yes = 0x7f0800d7;
            you_must_have_i2p_android = 0x7f0800d8;
        }
    }
}
