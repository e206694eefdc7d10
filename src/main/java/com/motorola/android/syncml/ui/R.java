package com.motorola.android.syncml.ui;

public final class R {
    public static final class array {
        public static final int SyncSchedule=0x7f040000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int dialog_divider_horizontal_light=0x7f020000;
        public static final int icon=0x7f020001;
        public static final int sync_statusbar_icon=0x7f020002;
    }
    public static final class id {
        public static final int TextView01=0x7f06000c;
        public static final int accountOption=0x7f060013;
        public static final int accountOptiontxt=0x7f060003;
        public static final int alertConfirm=0x7f060019;
        public static final int alertConfirmCheck=0x7f060018;
        public static final int alert_message=0x7f060001;
        public static final int alert_ok=0x7f060002;
        public static final int banner=0x7f06001b;
        public static final int calendarAccountOption=0x7f060005;
        public static final int calendarCheck=0x7f060011;
        public static final int calendarDatapath=0x7f060012;
        public static final int calendarOption=0x7f060007;
        public static final int calendarOptiontxt=0x7f060006;
        public static final int contactsAccountOption=0x7f060004;
        public static final int contactsCheck=0x7f06000e;
        public static final int contactsDatapath=0x7f06000f;
        public static final int databaseName1=0x7f06000d;
        public static final int databaseName2=0x7f060010;
        public static final int itemlist=0x7f06001d;
        public static final int name=0x7f06001c;
        public static final int onchangeCheck=0x7f060016;
        public static final int onchangeText=0x7f060017;
        public static final int password=0x7f06000a;
        public static final int profileName=0x7f06001a;
        public static final int profile_name=0x7f060008;
        public static final int scheduleOption=0x7f060015;
        public static final int scheduleSync=0x7f060014;
        public static final int syncUrl=0x7f06000b;
        public static final int titleDivider=0x7f060000;
        public static final int username=0x7f060009;
    }
    public static final class layout {
        public static final int alert_dialog=0x7f030000;
        public static final int localsync_setting=0x7f030001;
        public static final int profile_edit=0x7f030002;
        public static final int profile_list=0x7f030003;
        public static final int profile_row=0x7f030004;
        public static final int view_profile=0x7f030005;
    }
    public static final class string {
        public static final int accountOption=0x7f050032;
        public static final int alertconfirmMsg=0x7f050027;
        public static final int app_name=0x7f050000;
        public static final int calendar=0x7f05000e;
        public static final int calendarAdd2phone=0x7f050034;
        public static final int calendarAdd2server=0x7f050035;
        public static final int calendarDeleteFromPhone=0x7f050038;
        public static final int calendarDeleteFromServer=0x7f050039;
        public static final int calendarOption=0x7f050033;
        public static final int calendarUpdate2Server=0x7f050037;
        public static final int calendarUpdate2phone=0x7f050036;
        public static final int calendar_setting_prompt=0x7f050040;
        public static final int cancel=0x7f05001a;
        public static final int cancel_by_user=0x7f05003c;
        public static final int contacts=0x7f05000c;
        public static final int contactsAdd2phone=0x7f05002c;
        public static final int contactsAdd2server=0x7f05002d;
        public static final int contactsDeleteFromPhone=0x7f050030;
        public static final int contactsDeleteFromServer=0x7f050031;
        public static final int contactsUpdate2Server=0x7f05002f;
        public static final int contactsUpdate2phone=0x7f05002e;
        public static final int contacts_setting_prompt=0x7f05003f;
        public static final int dailySync=0x7f050011;
        public static final int dataPath=0x7f05000d;
        public static final int ended=0x7f050025;
        public static final int error_code=0x7f05003d;
        public static final int fieldsneed=0x7f050029;
        public static final int http_failure=0x7f05003a;
        public static final int invalid_credential=0x7f05003b;
        public static final int menu_cancel=0x7f050006;
        public static final int menu_delete=0x7f050003;
        public static final int menu_edit=0x7f050004;
        public static final int menu_insert=0x7f050002;
        public static final int menu_localsync_setting=0x7f05003e;
        public static final int menu_start=0x7f050005;
        public static final int menu_start_backup=0x7f050015;
        public static final int menu_start_normal=0x7f050014;
        public static final int menu_start_restore=0x7f050016;
        public static final int menu_start_slow=0x7f050017;
        public static final int menu_view_log=0x7f050018;
        public static final int monthlySync=0x7f050013;
        public static final int never_sync=0x7f050021;
        public static final int no_profiles=0x7f050001;
        public static final int onChange=0x7f05000f;
        public static final int profileCreated=0x7f05002a;
        public static final int profileUpdated=0x7f05002b;
        public static final int profile_delete=0x7f050022;
        public static final int profile_name=0x7f05000a;
        public static final int profile_to_be_deleted=0x7f050023;
        public static final int pwd_label=0x7f050008;
        public static final int save_profile=0x7f050019;
        public static final int scheduleSync=0x7f050010;
        public static final int signin_alert_message=0x7f050042;
        public static final int signin_alert_title=0x7f050041;
        public static final int started=0x7f050024;
        public static final int sync_failed=0x7f05001e;
        public static final int sync_in_process=0x7f05001f;
        public static final int sync_log=0x7f05001b;
        public static final int sync_profile_choice=0x7f050026;
        public static final int sync_start=0x7f05001c;
        public static final int sync_succeed=0x7f05001d;
        public static final int sync_svc=0x7f050020;
        public static final int sync_url_label=0x7f050009;
        public static final int synclog=0x7f050028;
        public static final int usr_label=0x7f050007;
        public static final int weeklySync=0x7f050012;
        public static final int what_do_you_want_to_sync=0x7f05000b;
    }
}
