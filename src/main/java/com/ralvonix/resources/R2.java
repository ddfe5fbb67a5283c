package com.ralvonix.resources;

/**
 * Resource ids for the dialog layouts.
 */
public final class R2 { 
	public static final class id {
		public static final int view2 = 0x7f0e00b6;
		
		/**
		 * Blank finals assigned in the static block are not compile-time constants. They are read
		 * at runtime, not inlined, and cannot serve as switch case labels or annotation values.
		 */
		public final static int content;
		public final static int progress;
		public final static int title;
		
		public static final int backgroundContainer = 0x7f0e0151;
		public static final int scrollView1 = 0x7f0e0153;
		public static final int message;
		public static final int view1 = 0x7f0e0155;
		public static final int buttonLayout = 0x7f0e0156;
		public static final int negativeButton;
		public static final int neutralButton;
		public static final int positiveButton;
		public static final int button1 = 0x7f0e015a;
		public static final int button2 = 0x7f0e015b;
		public static final int button3 = 0x7f0e015c;
		
		static {
			content = 0x7f0e0152;
			progress = 0x7f0e00f4;
			title = 0x7f0e004a;
			message = 0x7f0e0154;
			negativeButton = 0x7f0e0157;
			neutralButton = 0x7f0e0158;
			positiveButton = 0x7f0e0159;
		}
	}
	public static final class layout {
		public static final int custom_dialog_layout = 0x7f040043;
		public static final int dialog_layout;
		
		static {
			dialog_layout = 0x7f040059;
		}
	}
	public static final class style {
		public static final int Dialog;
		
		static {
			Dialog = 0x7f0900d5;
		}
	}
}
