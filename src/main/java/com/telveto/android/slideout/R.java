package com.telveto.android.slideout;

/**
 * Wrapper class for application resources.
 * 
 * @see {@link android.content.res.Resources}
 * @see {@link android.content.res.AssetManager}
 */
public final class R {
	public static final class drawable {
		public static final int ic_launcher = 0x7f0200d8;
	};

	public static final class id {
		public static final int RootView = 0x7f060011;
		public static final int slidedout_cover = 0x7f0600fa;
		public static final int slideout_placeholder = 0x7f0600f9;
	};

	public static final class layout {
		public static final int slideout = 0x7f030064;
	};

	public static final class string {
		public static final int app_name = 0x7f050001;
		public static final int hello = 0x7f050000;
	};
};
