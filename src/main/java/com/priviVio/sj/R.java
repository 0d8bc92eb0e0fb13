package com.priviVio.sj;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f060000;
        public static final int activity_vertical_margin = 0x7f060001;
    }
    public static final class drawable {
        public static final int btndel = 0x7f020000;
        public static final int ic_launcher = 0x7f020001;
        public static final int inquire = 0x7f020002;
        public static final int line = 0x7f020003;
        public static final int roundedbutton = 0x7f020004;
        public static final int trash = 0x7f020005;
        public static final int update = 0x7f020006;
    }
    public static final class id {
        public static final int Img_Retun = 0x7f090004;
        public static final int LinearLayout01 = 0x7f090017;
        public static final int Page_Root = 0x7f090001;
        public static final int Progress = 0x7f090003;
        public static final int VideoView01 = 0x7f090018;
        public static final int action_settings = 0x7f090019;
        public static final int bookLst = 0x7f090014;
        public static final int btnDL = 0x7f09000d;
        public static final int btnDel = 0x7f090012;
        public static final int btnEnquiry = 0x7f090011;
        public static final int btnOnline = 0x7f09000b;
        public static final int delBook = 0x7f090007;
        public static final int editTextDialogUserInput = 0x7f090016;
        public static final int image = 0x7f090006;
        public static final int imageView1 = 0x7f090010;
        public static final int imgLine = 0x7f09000c;
        public static final int layout_root = 0x7f090015;
        public static final int linearLayout1 = 0x7f090009;
        public static final int linearLayout2 = 0x7f09000a;
        public static final int lyCell = 0x7f090005;
        public static final int pbText = 0x7f090008;
        public static final int spinner = 0x7f090013;
        public static final int text = 0x7f09000e;
        public static final int textView1 = 0x7f09000f;
        public static final int videoView = 0x7f090000;
        public static final int webView = 0x7f090002;
    }
    public static final class layout {
        public static final int activity_main = 0x7f030000;
        public static final int activity_play_video = 0x7f030001;
        public static final int activity_webform = 0x7f030002;
        public static final int grid_item = 0x7f030003;
        public static final int main = 0x7f030004;
        public static final int prompts = 0x7f030005;
        public static final int spinner_dropdown_item = 0x7f030006;
        public static final int videoplay = 0x7f030007;
    }
    public static final class menu {
        public static final int main = 0x7f080000;
        public static final int videoplay = 0x7f080001;
    }
    public static final class string {
        public static final int BTN_Cancel = 0x7f050000;
        public static final int BTN_Download = 0x7f050001;
        public static final int BTN_Update = 0x7f050002;
        public static final int BTN_ViewOnline = 0x7f050003;
        public static final int MSG_Cancel = 0x7f050004;
        public static final int MSG_CancelDownload = 0x7f050005;
        public static final int MSG_Confirm = 0x7f050006;
        public static final int MSG_DLFail = 0x7f050007;
        public static final int MSG_DelBook = 0x7f050008;
        public static final int MSG_Downloading = 0x7f050009;
        public static final int MSG_Hint = 0x7f05000a;
        public static final int MSG_Online = 0x7f05000b;
        public static final int MSG_PwdCheck = 0x7f05000c;
        public static final int MSG_PwdCheckError = 0x7f05000d;
        public static final int MSG_Req_Exit = 0x7f05000e;
        public static final int MSG_Unpack = 0x7f05000f;
        public static final int MSG_Useless = 0x7f050010;
        public static final int action_settings = 0x7f050011;
        public static final int app_host = 0x7f050012;
        public static final int app_name = 0x7f050013;
        public static final int co_fup = 0x7f050014;
        public static final int erpid = 0x7f050015;
        public static final int title_activity_videoplay = 0x7f050016;
    }
    public static final class style {
        public static final int AppBaseTheme = 0x7f070000;
        public static final int AppTheme = 0x7f070001;
        public static final int MusicPlayer = 0x7f070002;
        public static final int TransparentProgressDialog = 0x7f070003;
    }
    public static final class xml {
        public static final int config = 0x7f040000;
    }
}
