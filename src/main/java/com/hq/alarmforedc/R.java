package com.hq.alarmforedc;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static final int blue=0x7f050001;
        public static final int gray=0x7f050002;
        public static final int white=0x7f050000;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f060000;
        public static final int activity_vertical_margin=0x7f060001;
    }
    public static final class drawable {
        public static final int back1=0x7f020000;
        public static final int back2=0x7f020001;
        public static final int back_selector=0x7f020002;
        public static final int bg=0x7f020003;
        public static final int bg_edittext=0x7f020004;
        public static final int bg_edittext_focused=0x7f020005;
        public static final int bg_edittext_normal=0x7f020006;
        public static final int down=0x7f020007;
        public static final int fbxz=0x7f020008;
        public static final int ic_launcher=0x7f020009;
        public static final int layout_selector=0x7f02000a;
        public static final int logo=0x7f02000b;
        public static final int mybutton_selector=0x7f02000c;
        public static final int newlogo=0x7f02000d;
        public static final int refresh=0x7f02000e;
        public static final int right=0x7f02000f;
        public static final int textview_selector=0x7f020010;
    }
    public static final class id {
        public static final int _back=0x7f0a001f;
        public static final int account=0x7f0a0020;
        public static final int action_settings=0x7f0a0040;
        public static final int alarm_time=0x7f0a0035;
        public static final int back=0x7f0a0000;
        public static final int button_logout=0x7f0a0022;
        public static final int dialog_view=0x7f0a003a;
        public static final int disconnected=0x7f0a0033;
        public static final int ediary=0x7f0a0036;
        public static final int edittext_blsj=0x7f0a001d;
        public static final int edittext_disconnect=0x7f0a0024;
        public static final int edittext_interval=0x7f0a0026;
        public static final int edittext_jl=0x7f0a0019;
        public static final int edittext_password=0x7f0a002a;
        public static final int edittext_username=0x7f0a0028;
        public static final int fbxz=0x7f0a0010;
        public static final int horizontalScrollView_pbjl=0x7f0a000f;
        public static final int image=0x7f0a0039;
        public static final int info=0x7f0a002f;
        public static final int init_date=0x7f0a0031;
        public static final int interval=0x7f0a0032;
        public static final int last_disconnect_time=0x7f0a002e;
        public static final int layout_blsj=0x7f0a001b;
        public static final int layout_date=0x7f0a0004;
        public static final int layout_disconnect=0x7f0a0023;
        public static final int layout_ftqd=0x7f0a0006;
        public static final int layout_fz=0x7f0a0008;
        public static final int layout_interval=0x7f0a0025;
        public static final int layout_jl=0x7f0a0018;
        public static final int layout_password=0x7f0a0029;
        public static final int layout_pbpl=0x7f0a000d;
        public static final int layout_save=0x7f0a001e;
        public static final int layout_user=0x7f0a0027;
        public static final int layout_ztzz=0x7f0a0014;
        public static final int layout_ztzzhjcd=0x7f0a0015;
        public static final int list_folder=0x7f0a0002;
        public static final int list_paibian=0x7f0a0011;
        public static final int logout=0x7f0a0038;
        public static final int name=0x7f0a003c;
        public static final int new_paibian=0x7f0a0013;
        public static final int no=0x7f0a003d;
        public static final int paibian_info=0x7f0a0012;
        public static final int password=0x7f0a0021;
        public static final int pbjpg=0x7f0a003f;
        public static final int pbsj=0x7f0a003e;
        public static final int radio0=0x7f0a000b;
        public static final int radio1=0x7f0a000c;
        public static final int radioGroup_sfpb=0x7f0a000a;
        public static final int radioGroup_sfyy=0x7f0a0017;
        public static final int radioGroup_ywblsj=0x7f0a001a;
        public static final int refresh=0x7f0a0001;
        public static final int saveSetting=0x7f0a002b;
        public static final int spinner_ftqd=0x7f0a0007;
        public static final int spinner_fz=0x7f0a0009;
        public static final int spinner_pbpl=0x7f0a000e;
        public static final int spinner_ztzzhjcd=0x7f0a0016;
        public static final int stopAlarm=0x7f0a0037;
        public static final int textview_date=0x7f0a0005;
        public static final int textview_foldername=0x7f0a0003;
        public static final int tipTextView=0x7f0a003b;
        public static final int title_work=0x7f0a001c;
        public static final int username=0x7f0a0030;
        public static final int version=0x7f0a002d;
        public static final int visit_date=0x7f0a0034;
        public static final int webview=0x7f0a002c;
    }
    public static final class layout {
        public static final int activity_folder=0x7f030000;
        public static final int activity_form=0x7f030001;
        public static final int activity_logout=0x7f030002;
        public static final int activity_setting=0x7f030003;
        public static final int activity_web=0x7f030004;
        public static final int activity_welcome=0x7f030005;
        public static final int dialog_image=0x7f030006;
        public static final int dialog_suggestion=0x7f030007;
        public static final int layout_spinner=0x7f030008;
        public static final int list_item_folder=0x7f030009;
        public static final int list_item_paibian=0x7f03000a;
    }
    public static final class menu {
        public static final int web=0x7f090000;
    }
    public static final class raw {
        public static final int music=0x7f040000;
    }
    public static final class string {
        public static final int action_settings=0x7f070001;
        public static final int app_name=0x7f070000;
        public static final int hello_world=0x7f070002;
        public static final int title_activity_folder=0x7f070004;
        public static final int title_activity_form=0x7f070005;
        public static final int title_activity_logout=0x7f070003;
        public static final int title_activity_web=0x7f070006;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
        public static final int dialog=0x7f080003;
        public static final int loading_dialog=0x7f080002;
    }
}
