package com.melsatia.androidlib;

public final class R {
	public static final class attr {
		public static final int notifyAlways = 2130771968;
	}
	public static final class bool {
		public static final int def_dialoglockorientation = 2131099648;
	}
	public static final class drawable {
		public static final int empty = 2130837533;
		public static final int fileselect_file = 2130837534;
		public static final int fileselect_folder = 2130837535;
		public static final int fileselect_newfolder = 2130837536;
		public static final int fileselect_parent = 2130837537;
	}
	public static final class id {
		public static final int icon = 2131558442;
		public static final int icontext = 2131558441;
		public static final int image = 2131558422;
		public static final int name = 2131558424;
		public static final int prog = 2131558444;
		public static final int prog_indeterminate = 2131558445;
		public static final int tag = 2131558443;
	}
	public static final class layout {
		public static final int fileselect = 2130903040;
		public static final int fileselect_folder = 2130903041;
		public static final int fileselect_multi = 2130903042;
		public static final int input_name = 2130903044;
		public static final int input_number = 2130903045;
		public static final int progress_dialog = 2130903055;
	}
	public static final class string {
		public static final int cancel = 2131034128;
		public static final int fileselect_newfolder = 2131034115;
		public static final int fileselect_parent = 2131034114;
		public static final int info_debug_template = 2131034124;
		public static final int info_template = 2131034123;
		public static final int key_dialoglockorientation = 2131034118;
		public static final int key_support = 2131034117;
		public static final int key_support_email = 2131034116;
		public static final int no = 2131034127;
		public static final int notify_nosdcard = 2131034125;
		public static final int settings_category_support = 2131034119;
		public static final int settings_support_email_summary = 2131034121;
		public static final int settings_support_email_title = 2131034120;
		public static final int support_email_body = 2131034122;
		public static final int support_email_osversion = 2131034113;
		public static final int support_email_subject = 2131034112;
		public static final int yes = 2131034126;
	}
	public static final class style {
		public static final int MyOtherApp = 2131165184;
	}
	public static final class styleable {
		public static final int[] NotifySpinner = { 2130771968 };
		public static final int NotifySpinner_notifyAlways = 0;
	}	
}
