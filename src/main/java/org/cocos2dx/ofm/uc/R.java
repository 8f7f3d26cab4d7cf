package org.cocos2dx.ofm.uc;

public final class R  {
    public static final class attr {
    }
    public static final class drawable {
        public static final int bg=0x7f020000;
        public static final int icon=0x7f020001;
    }
    public static final class id {
        public static final int helpinfo=0x7f050000;
        public static final int curVersion=0x7f050001;
        public static final int destVersion=0x7f050002;
        public static final int curProcess=0x7f050003;
    }
    public static final class layout {
        public static final int activity_update=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int ServerVersionURL=0x7f040001;
        public static final int APP_ID=0x7f040002;
        public static final int CHANNEL_ID=0x7f040003;
        public static final int AssetsDir=0x7f040004;
    }
}
