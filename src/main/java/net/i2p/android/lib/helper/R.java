package net.i2p.android.lib.helper;

public final class R {
    public static final class string {
        public static final int app_name = 0x7f080051;
        public static final int install_i2p_android = 0x7f0800d3;
        public static final int market_i2p_android = 0x7f0802ad;
        public static final int no = 0x7f0800d4;
        public static final int start_i2p_android = 0x7f0800d5;
        public static final int would_you_like_to_start_i2p_android = 0x7f0800d6;
        public static final int yes = 0x7f0800d7;
        public static final int you_must_have_i2p_android = 0x7f0800d8;
    }
}
