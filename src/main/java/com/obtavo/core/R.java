package com.obtavo.core;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f020079;
    }
    public static final class id {
        public static final int image_viewer=0x7f070058;
        public static final int loading=0x7f070059;
        public static final int loading_determinate=0x7f07005b;
        public static final int mainImage=0x7f07004f;
        public static final int menu_settings=0x7f070079;
        public static final int message=0x7f07004b;
        public static final int progressText=0x7f07005a;
    }
    public static final class layout {
        public static final int activity_main=0x7f030018;
        public static final int crosspromotion=0x7f03001c;
        public static final int main=0x7f030021;
        public static final int photo_item=0x7f030022;
    }
    public static final class menu {
        public static final int activity_main=0x7f0c0000;
    }
    public static final class string {
        public static final int app_name=0x7f060001;
        public static final int hello=0x7f060000;
        public static final int hello_world=0x7f060020;
        public static final int menu_settings=0x7f060021;
        public static final int test_mode=0x7f06001a;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0b0059;
        /**  Application theme.  
         */
        public static final int AppTheme=0x7f0b005a;
    }
}
