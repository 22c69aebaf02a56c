package android.support.compat;

/**
 * Resource ID constants. Each value must equal the ID in the packaged resource table, so editing a
 * number here does not move a resource.
 */
public final class R {
	/**
	 * IDs follow the 0xPPTTEEEE layout: package byte 0x7f, then a type byte, then the entry index.
	 * Every field in this nested class has type byte 0x0e.
	 */
	public static final class color {
		public static final int notification_action_color_filter = 0x7f0e0000;
		public static final int notification_icon_bg_color = 0x7f0e00e4;
		public static final int ripple_material_light = 0x7f0e0129;
		public static final int secondary_text_default_material_light = 0x7f0e012b;
	}
	
	/**
	 * All fields here share type byte 0x0a. Declaration order has no effect; only the values
	 * matter.
	 */
	public static final class dimen {
		public static final int compat_button_inset_horizontal_material = 0x7f0a006b;
		public static final int compat_button_inset_vertical_material = 0x7f0a006c;
		public static final int compat_button_padding_horizontal_material = 0x7f0a006d;
		public static final int compat_button_padding_vertical_material = 0x7f0a006e;
		public static final int compat_control_corner_material = 0x7f0a006f;
		public static final int notification_action_icon_size = 0x7f0a00b0;
		public static final int notification_action_text_size = 0x7f0a00b1;
		public static final int notification_big_circle_margin = 0x7f0a00b2;
		public static final int notification_content_margin_start = 0x7f0a001c;
		public static final int notification_large_icon_height = 0x7f0a00b3;
		public static final int notification_large_icon_width = 0x7f0a00b4;
		public static final int notification_main_column_padding_top = 0x7f0a001d;
		public static final int notification_media_narrow_margin = 0x7f0a001e;
		public static final int notification_right_icon_size = 0x7f0a00b5;
		public static final int notification_right_side_padding_top = 0x7f0a001a;
		public static final int notification_small_icon_background_padding = 0x7f0a00b6;
		public static final int notification_small_icon_size_as_large = 0x7f0a00b7;
		public static final int notification_subtext_size = 0x7f0a00b8;
		public static final int notification_top_pad = 0x7f0a00b9;
		public static final int notification_top_pad_large_text = 0x7f0a00ba;
	}
	
	/**
	 * Type byte 0x02 throughout. Entries need not be contiguous, as notification_template_icon_bg
	 * at 0x00a6 shows.
	 */
	public static final class drawable {
		public static final int notification_action_background = 0x7f02008c;

		public static final int notification_bg = 0x7f02008d;
		public static final int notification_bg_low = 0x7f02008e;
		public static final int notification_bg_low_normal = 0x7f02008f;
		public static final int notification_bg_low_pressed = 0x7f020090;
		public static final int notification_bg_normal = 0x7f020091;
		public static final int notification_bg_normal_pressed = 0x7f020092;
		public static final int notification_icon_background = 0x7f020093;
		public static final int notification_template_icon_bg = 0x7f0200a6;
		public static final int notification_template_icon_low_bg = 0x7f0200a7;
		public static final int notification_tile_bg = 0x7f020094;
		public static final int notify_panel_notification_icon_bg = 0x7f020095;
	}
	
	/**
	 * Type byte 0x0f throughout.
	 */
	public static final class id {
		public static final int action_container = 0x7f0f011b;
		public static final int action_divider = 0x7f0f0122;
		public static final int action_image = 0x7f0f011c;
		public static final int action_text = 0x7f0f011d;
		public static final int actions = 0x7f0f012b;
		public static final int async = 0x7f0f008e;
		public static final int blocking = 0x7f0f008f;
		public static final int chronometer = 0x7f0f0127;
		public static final int forever = 0x7f0f0090;
		public static final int icon = 0x7f0f00b0;
		public static final int icon_group = 0x7f0f012c;
		public static final int info = 0x7f0f0128;
		public static final int italic = 0x7f0f0091;
		public static final int line1 = 0x7f0f0020;
		public static final int line3 = 0x7f0f0021;
		public static final int normal = 0x7f0f006c;
		public static final int notification_background = 0x7f0f012a;
		public static final int notification_main_column = 0x7f0f0124;
		public static final int notification_main_column_container = 0x7f0f0123;
		public static final int right_icon = 0x7f0f0129;
		public static final int right_side = 0x7f0f0125;
		public static final int text = 0x7f0f0037;
		public static final int text2 = 0x7f0f0038;
		public static final int time = 0x7f0f0126;
		public static final int title = 0x7f0f003e;
	}
	
	public static final class integer {
		public static final int status_bar_notification_info_maxnum = 0x7f0d000a;
	}
	
	public static final class layout {
        public static final int notification_template_custom_big = 0x7f03004a;
        public static final int notification_template_part_time = 0x7f030050;
        public static final int notification_template_part_chronometer = 0x7f03004f;
        public static final int notification_action = 0x7f030042;
        public static final int notification_action_tombstone = 0x7f030043;
        public static final int notification_template_icon_group = 0x7f03004b;
	}
	
	public static final class string {
		public static final int status_bar_notification_info_overflow = 0x7f08001b;
	}
	
	
	/**
	 * These are indexes into the FontFamily and FontFamilyFont arrays below. Each index constant
	 * must match its attribute's position in its array, because TypedArray values come back in
	 * that order.
	 */
	public static final class styleable {
        /**
         * For example, FontFamilyFont_font = 1 selects FontFamilyFont[1], which is 0x7f010156.
         */
        public static final int FontFamilyFont_font           = 1;
        public static final int FontFamilyFont_fontStyle      = 0;
        public static final int FontFamilyFont_fontWeight     = 2;

        /**
         * Indexes 0 to 5 cover the six-entry FontFamily array; fontProviderCerts = 3 reads entry
         * 0x7f010152.
         */
        public static final int FontFamily_fontProviderAuthority        = 0;
        public static final int FontFamily_fontProviderCerts            = 3;
        public static final int FontFamily_fontProviderFetchStrategy    = 4;
        public static final int FontFamily_fontProviderFetchTimeout     = 5;
        public static final int FontFamily_fontProviderPackage          = 1;
        public static final int FontFamily_fontProviderQuery            = 2;

        /**
         * Kept in ascending ID order. Inserting or reordering an entry shifts every index constant
         * after it.
         */
        public static final int[] FontFamily = {
                0x7f01014f, 0x7f010150, 0x7f010151, 0x7f010152,
                0x7f010153, 0x7f010154
        };
        /**
         * Three entries, so the FontFamilyFont_ indexes must stay within 0 to 2.
         */
        public static final int[] FontFamilyFont = {
                0x7f010155, 0x7f010156, 0x7f010157
        };
	}
}
