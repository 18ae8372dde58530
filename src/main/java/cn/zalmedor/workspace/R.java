package cn.zalmedor.workspace;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int accent=0x7f010000;
        public static int accent2=0x7f010001;
        public static int bg=0x7f010002;
        public static int bg2=0x7f010003;
        public static int card=0x7f010004;
        public static int card_pressed=0x7f010005;
        public static int green=0x7f010006;
        public static int ic_launcher_background=0x7f010007;
        public static int icon_bg=0x7f010008;
        public static int red=0x7f010009;
        public static int stroke=0x7f01000a;
        public static int text=0x7f01000b;
        public static int text2=0x7f01000c;
        public static int warning=0x7f01000d;
    }
    public static final class drawable {
        private drawable() {}
        public static int bg_app=0x7f020000;
        public static int bg_badge=0x7f020001;
        public static int bg_ball=0x7f020002;
        public static int bg_button=0x7f020003;
        public static int bg_cache_button=0x7f020004;
        public static int bg_card=0x7f020005;
        public static int bg_card_empty=0x7f020006;
        public static int bg_dialog=0x7f020007;
        public static int bg_input=0x7f020008;
        public static int bg_panel=0x7f020009;
        public static int bg_row=0x7f02000a;
        public static int bg_topbar=0x7f02000b;
        public static int ic_launcher_foreground=0x7f02000c;
        public static int ic_stat=0x7f02000d;
        public static int scrollbar_thumb=0x7f02000e;
    }
    public static final class id {
        private id() {}
        public static int action=0x7f030000;
        public static int app_title=0x7f030001;
        public static int badge=0x7f030002;
        public static int btn_add=0x7f030003;
        public static int btn_cdk=0x7f030004;
        public static int btn_clear_browser_cache=0x7f030005;
        public static int btn_close=0x7f030006;
        public static int btn_home=0x7f030007;
        public static int btn_open_main=0x7f030008;
        public static int btn_reload=0x7f030009;
        public static int btn_rotate=0x7f03000a;
        public static int btn_script=0x7f03000b;
        public static int btn_stop=0x7f03000c;
        public static int btn_workbench=0x7f03000d;
        public static int cover=0x7f03000e;
        public static int cover_animation=0x7f03000f;
        public static int cover_expire=0x7f030010;
        public static int cover_text=0x7f030011;
        public static int cover_version=0x7f030012;
        public static int global_script_status=0x7f030013;
        public static int host=0x7f030014;
        public static int input_cdk=0x7f030015;
        public static int input_name=0x7f030016;
        public static int input_url=0x7f030017;
        public static int keep_alive_tip=0x7f030018;
        public static int list=0x7f030019;
        public static int name=0x7f03001a;
        public static int note=0x7f03001b;
        public static int panel_title=0x7f03001c;
        public static int progress=0x7f03001d;
        public static int row_global_script=0x7f03001e;
        public static int rows=0x7f03001f;
        public static int rows_scroll=0x7f030020;
        public static int script_clear=0x7f030021;
        public static int script_enabled=0x7f030022;
        public static int script_import=0x7f030023;
        public static int script_input=0x7f030024;
        public static int script_paste=0x7f030025;
        public static int script_status=0x7f030026;
        public static int script_update_box=0x7f030027;
        public static int script_update_progress=0x7f030028;
        public static int script_update_status=0x7f030029;
        public static int status=0x7f03002a;
        public static int switch_keep_alive=0x7f03002b;
        public static int switch_overlay=0x7f03002c;
        public static int title=0x7f03002d;
        public static int topbar=0x7f03002e;
        public static int web=0x7f03002f;
        public static int workbench_actions=0x7f030030;
    }
    public static final class layout {
        private layout() {}
        public static int activity_main=0x7f040000;
        public static int activity_slot=0x7f040001;
        public static int dialog_cdk=0x7f040002;
        public static int dialog_edit=0x7f040003;
        public static int dialog_script=0x7f040004;
        public static int item_account=0x7f040005;
        public static int overlay_panel=0x7f040006;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher=0x7f050000;
        public static int ic_launcher_round=0x7f050001;
    }
    public static final class raw {
        private raw() {}
        public static int loading_doraemon=0x7f060000;
    }
    public static final class string {
        private string() {}
        public static int add=0x7f070000;
        public static int add_account=0x7f070001;
        public static int add_hint=0x7f070002;
        public static int app_name=0x7f070003;
        public static int app_subtitle=0x7f070004;
        public static int background_guide_android=0x7f070005;
        public static int background_guide_honor=0x7f070006;
        public static int background_guide_huawei=0x7f070007;
        public static int background_guide_oppo=0x7f070008;
        public static int background_guide_samsung=0x7f070009;
        public static int background_guide_vivo=0x7f07000a;
        public static int background_guide_xiaomi=0x7f07000b;
        public static int cancel=0x7f07000c;
        public static int cdk_account_hint=0x7f07000d;
        public static int cdk_account_invalid=0x7f07000e;
        public static int cdk_account_tip=0x7f07000f;
        public static int cdk_activate_page=0x7f070010;
        public static int cdk_cover_entering=0x7f070011;
        public static int cdk_entered=0x7f070012;
        public static int cdk_expire_days=0x7f070013;
        public static int cdk_expired=0x7f070014;
        public static int cdk_hint=0x7f070015;
        public static int cdk_invalid=0x7f070016;
        public static int cdk_label=0x7f070017;
        public static int cdk_login=0x7f070018;
        public static int cdk_login_failed=0x7f070019;
        public static int cdk_login_running=0x7f07001a;
        public static int cdk_need_role=0x7f07001b;
        public static int cdk_slots_full=0x7f07001c;
        public static int cdk_timeout=0x7f07001d;
        public static int cdk_tip=0x7f07001e;
        public static int clear_browser_cache=0x7f07001f;
        public static int clear_browser_cache_failed=0x7f070020;
        public static int clear_browser_cache_message=0x7f070021;
        public static int clear_data=0x7f070022;
        public static int clear_data_done=0x7f070023;
        public static int clear_data_message=0x7f070024;
        public static int close=0x7f070025;
        public static int configured=0x7f070026;
        public static int delete=0x7f070027;
        public static int delete_message=0x7f070028;
        public static int delete_title=0x7f070029;
        public static int dzsc_test_name=0x7f07002a;
        public static int edit=0x7f07002b;
        public static int empty_slot=0x7f07002c;
        public static int global_script=0x7f07002d;
        public static int help_text=0x7f07002e;
        public static int help_title=0x7f07002f;
        public static int home=0x7f070030;
        public static int invalid_url=0x7f070031;
        public static int keep_alive_label=0x7f070032;
        public static int keep_alive_restricted=0x7f070033;
        public static int keep_alive_tip=0x7f070034;
        public static int keepalive_channel=0x7f070035;
        public static int keepalive_text=0x7f070036;
        public static int keepalive_title=0x7f070037;
        public static int name_label=0x7f070038;
        public static int no_accounts=0x7f070039;
        public static int note=0x7f07003a;
        public static int ok=0x7f07003b;
        public static int open=0x7f07003c;
        public static int open_main=0x7f07003d;
        public static int overlay_label=0x7f07003e;
        public static int overlay_permission_hint=0x7f07003f;
        public static int reload=0x7f070040;
        public static int rotate=0x7f070041;
        public static int save=0x7f070042;
        public static int script=0x7f070043;
        public static int script_clear=0x7f070044;
        public static int script_edit=0x7f070045;
        public static int script_enable=0x7f070046;
        public static int script_help=0x7f070047;
        public static int script_import=0x7f070048;
        public static int script_input_hint=0x7f070049;
        public static int script_not_set=0x7f07004a;
        public static int script_paste=0x7f07004b;
        public static int script_run_now=0x7f07004c;
        public static int script_title_account=0x7f07004d;
        public static int service_channel=0x7f07004e;
        public static int service_notification=0x7f07004f;
        public static int slot=0x7f070050;
        public static int slots_full=0x7f070051;
        public static int stop_overlay=0x7f070052;
        public static int switch_account=0x7f070053;
        public static int url_help=0x7f070054;
        public static int url_hint=0x7f070055;
        public static int url_label=0x7f070056;
    }
    public static final class style {
        private style() {}
        public static int AppTheme=0x7f080000;
        public static int SectionLabel=0x7f080001;
        public static int SlotTheme=0x7f080002;
    }
}
