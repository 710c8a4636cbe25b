package ru.jalraro.app;

public final class R {
	private R() {}
	public static final class mipmap {
		public static int ic_launcher = 0x7f090000;
		private mipmap() {}
	}
	public static final class style {
		public static int AppTheme = 0x7f0b0000;
		private style() {}
	}
	public static final class xml {
		public static int data_extraction_rules = 0x7f0d0000;
		private xml() {}
	}
	public static final class drawable {
		public static int news70_brand = 0x7f040054;
		public static int ic_radio = 0x7f040006;
		public static int ic_timer = 0x7f040007;
		private drawable() {}
	}
	public static final class font {
		public static int golos_text = 0x7f050000;
		private font() {}
	}
}
