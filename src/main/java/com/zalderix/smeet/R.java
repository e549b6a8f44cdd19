package com.zalderix.smeet;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_action_next_item=0x7f020000;
        public static final int ic_action_previous_item=0x7f020001;
        public static final int ic_action_remove=0x7f020002;
        public static final int icon=0x7f020003;
        public static final int splash=0x7f020004;
    }
    public static final class id {
        public static final int update_progressBar=0x7f070000;
    }
    public static final class layout {
        public static final int update_progress=0x7f030000;
    }
    public static final class raw {
        public static final int alarm=0x7f050000;
        public static final int batterylow=0x7f050001;
        public static final int brakefault=0x7f050002;
        public static final int hallfault=0x7f050003;
        public static final int handlebarfault=0x7f050004;
        public static final int mixedfault=0x7f050005;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
        public static final int product=0x7f060002;
        public static final int web_url=0x7f060001;
    }
    public static final class xml {
        public static final int config=0x7f040000;
    }
}
