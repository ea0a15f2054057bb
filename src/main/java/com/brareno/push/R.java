package com.brareno.push;

public final class R {
    private R() {}
    public static final class drawable {
        public static final int gcm_notification_icon=0x7f07008e;
        public static final int gcm_notification_large_icon=0x7f07008f;
        private drawable() {}
    }
    public static final class raw {
        public static final int gcm_notification_sound=0x7f0e0003;
        private raw() {}
    }
}
