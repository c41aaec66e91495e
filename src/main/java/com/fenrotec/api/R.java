package com.fenrotec.api;

public final class R {
    public static final class string {
        public static final int app_name = 0x7f0c003c;
    }
    public static final class layout {
        public static final int main = 0x7f030047;
    }
    public static final class drawable {
        public static final int ic_launcher = 0x7f02009d;
    }
}
