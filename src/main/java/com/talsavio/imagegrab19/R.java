package com.talsavio.imagegrab19;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
    }
    public static final class drawable {
        public static final int blue_selected=0x7f020000;
        public static final int blue_unselected=0x7f020001;
        public static final int default_image=0x7f020002;
        public static final int first=0x7f020003;
        public static final int garbage_media_cache=0x7f020004;
        public static final int green_leaf_02=0x7f020005;
        public static final int ic_launcher=0x7f020006;
        public static final int icon_s_download_press=0x7f020007;
        public static final int op_del_press=0x7f020008;
        public static final int op_select_all_press=0x7f020009;
        public static final int op_select_nothing_press=0x7f02000a;
        public static final int second=0x7f02000b;
        public static final int third=0x7f02000c;
        public static final int title_search_normal=0x7f02000d;
        public static final int toolbar_pop_send_press=0x7f02000e;
        public static final int topbar_setting=0x7f02000f;
    }
    public static final class id {
        public static final int bottom=0x7f080002;
        public static final int indicator=0x7f080008;
        public static final int iv_big_img=0x7f080011;
        public static final int iv_big_pic=0x7f080004;
        public static final int iv_btn=0x7f08000d;
        public static final int iv_dl=0x7f08000a;
        public static final int iv_share=0x7f08000b;
        public static final int iv_img=0x7f080012;
        public static final int iv_select=0x7f08000e;
        public static final int lv_main=0x7f080010;
        public static final int mn_down=0x7f080018;
        public static final int mn_download=0x7f080014;
        public static final int mn_his=0x7f080017;
        public static final int mn_options=0x7f080016;
        public static final int mn_search=0x7f080015;
        public static final int name=0x7f080001;
        public static final int pd_hor=0x7f08000f;
        public static final int right_box=0x7f080013;
        public static final int size=0x7f080003;
        public static final int top=0x7f080000;
        public static final int tv_info=0x7f08000c;
        public static final int tv_name=0x7f080006;
        public static final int tv_pageno=0x7f080009;
        public static final int tv_size=0x7f080007;
        public static final int vp_img_prev_container=0x7f080005;
    }
    public static final class layout {
        public static final int ac_detail=0x7f030000;
        public static final int activity_drag_image=0x7f030001;
        public static final int activity_main=0x7f030002;
        public static final int fragment_img_detail=0x7f030003;
        public static final int item=0x7f030004;
    }
    public static final class menu {
        public static final int menu_detail=0x7f070000;
        public static final int menu_main=0x7f070001;
    }
    public static final class string {
        public static final int action_settings=0x7f050000;
        public static final int app_name=0x7f050001;
        public static final int hello_world=0x7f050002;
        public static final int title_activity_detail=0x7f050003;
    }
    public static final class style {
        public static final int AppTheme=0x7f060000;
    }
}
