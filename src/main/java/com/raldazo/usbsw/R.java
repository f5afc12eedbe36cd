package com.raldazo.usbsw;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int colorAccent=0x7f060000;
        public static final int colorPrimary=0x7f060001;
        public static final int colorPrimaryDark=0x7f060002;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f050000;
        public static final int activity_vertical_margin=0x7f050001;
        public static final int fab_margin=0x7f050002;
    }
    public static final class id {
        public static final int action_settings=0x7f090005;
        public static final int btnopen=0x7f090000;
        public static final int btntest=0x7f090003;
        public static final int buttonclear=0x7f090001;
        public static final int edtMsg=0x7f090004;
        public static final int edtnum=0x7f090002;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class menu {
        public static final int menu_demo=0x7f080000;
    }
    public static final class mipmap {
        public static final int ic_launcher=0x7f020000;
        public static final int icon_update=0x7f020001;
        public static final int udisk=0x7f020002;
    }
    public static final class string {
        public static final int action_settings=0x7f070000;
        public static final int app_name=0x7f070001;
        public static final int ble_not_supported=0x7f070002;
        public static final int error_bluetooth_not_supported=0x7f070003;
        public static final int unknown_device=0x7f070004;
    }
    public static final class xml {
        public static final int network_security_config=0x7f040000;
    }
}
