package androidx.core;

public final class R {
    private R() {}

    public static final class attr {
        public static final int alpha = 2130837504;
        public static final int font = 2130837506;
        public static final int fontProviderAuthority = 2130837507;
        public static final int fontProviderCerts = 2130837508;
        public static final int fontProviderFetchStrategy = 2130837509;
        public static final int fontProviderFetchTimeout = 2130837510;
        public static final int fontProviderPackage = 2130837511;
        public static final int fontProviderQuery = 2130837512;
        public static final int fontStyle = 2130837513;
        public static final int fontVariationSettings = 2130837514;
        public static final int fontWeight = 2130837515;
        public static final int ttcIndex = 2130837524;
        private attr() {}
    }

    public static final class color {
        public static final int notification_action_color_filter = 2130903044;
        public static final int notification_icon_bg_color = 2130903045;
        public static final int ripple_material_light = 2130903048;
        public static final int secondary_text_default_material_light = 2130903050;
        private color() {}
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 2130968580;
        public static final int compat_button_inset_vertical_material = 2130968581;
        public static final int compat_button_padding_horizontal_material = 2130968582;
        public static final int compat_button_padding_vertical_material = 2130968583;
        public static final int compat_control_corner_material = 2130968584;
        public static final int compat_notification_large_icon_max_height = 2130968585;
        public static final int compat_notification_large_icon_max_width = 2130968586;
        public static final int notification_action_icon_size = 2130968587;
        public static final int notification_action_text_size = 2130968588;
        public static final int notification_big_circle_margin = 2130968589;
        public static final int notification_content_margin_start = 2130968590;
        public static final int notification_large_icon_height = 2130968591;
        public static final int notification_large_icon_width = 2130968592;
        public static final int notification_main_column_padding_top = 2130968593;
        public static final int notification_media_narrow_margin = 2130968594;
        public static final int notification_right_icon_size = 2130968595;
        public static final int notification_right_side_padding_top = 2130968596;
        public static final int notification_small_icon_background_padding = 2130968597;
        public static final int notification_small_icon_size_as_large = 2130968598;
        public static final int notification_subtext_size = 2130968599;
        public static final int notification_top_pad = 2130968600;
        public static final int notification_top_pad_large_text = 2130968601;
        private dimen() {}
    }

    public static final class drawable {
        public static final int notification_action_background = 2131034162;
        public static final int notification_bg = 2131034163;
        public static final int notification_bg_low = 2131034164;
        public static final int notification_bg_low_normal = 2131034165;
        public static final int notification_bg_low_pressed = 2131034166;
        public static final int notification_bg_normal = 2131034167;
        public static final int notification_bg_normal_pressed = 2131034168;
        public static final int notification_icon_background = 2131034169;
        public static final int notification_template_icon_bg = 2131034170;
        public static final int notification_template_icon_low_bg = 2131034171;
        public static final int notification_tile_bg = 2131034172;
        public static final int notify_panel_notification_icon_bg = 2131034173;
        private drawable() {}
    }

    public static final class id {
        public static final int action_container = 2131099655;
        public static final int action_divider = 2131099656;
        public static final int action_image = 2131099657;
        public static final int action_text = 2131099658;
        public static final int actions = 2131099659;
        public static final int async = 2131099665;
        public static final int blocking = 2131099679;
        public static final int chronometer = 2131099696;
        public static final int forever = 2131099719;
        public static final int icon = 2131099720;
        public static final int icon_group = 2131099721;
        public static final int info = 2131099722;
        public static final int italic = 2131099723;
        public static final int line1 = 2131099740;
        public static final int line3 = 2131099741;
        public static final int normal = 2131099768;
        public static final int notification_background = 2131099769;
        public static final int notification_main_column = 2131099770;
        public static final int notification_main_column_container = 2131099771;
        public static final int right_icon = 2131099787;
        public static final int right_side = 2131099788;
        public static final int tag_transition_group = 2131099832;
        public static final int tag_unhandled_key_event_manager = 2131099833;
        public static final int tag_unhandled_key_listeners = 2131099834;
        public static final int text = 2131099835;
        public static final int text2 = 2131099836;
        public static final int time = 2131099849;
        public static final int title = 2131099850;
        private id() {}
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 2131165185;
        private integer() {}
    }

    public static final class layout {
        public static final int notification_action = 2131230764;
        public static final int notification_action_tombstone = 2131230765;
        public static final int notification_template_custom_big = 2131230772;
        public static final int notification_template_icon_group = 2131230773;
        public static final int notification_template_part_chronometer = 2131230777;
        public static final int notification_template_part_time = 2131230778;
        private layout() {}
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 2131296345;
        private string() {}
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 2131361794;
        public static final int TextAppearance_Compat_Notification_Info = 2131361795;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131361797;
        public static final int TextAppearance_Compat_Notification_Time = 2131361800;
        public static final int TextAppearance_Compat_Notification_Title = 2131361802;
        public static final int Widget_Compat_NotificationActionContainer = 2131361804;
        public static final int Widget_Compat_NotificationActionText = 2131361805;
        private style() {}
    }

    public static final class styleable {
        public static final int[] ColorStateListItem = {16843173, 16843551, 2130837504};
        public static final int ColorStateListItem_alpha = 2;
        public static final int ColorStateListItem_android_alpha = 1;
        public static final int ColorStateListItem_android_color = 0;
        public static final int[] FontFamily = {2130837507, 2130837508, 2130837509, 2130837510, 2130837511, 2130837512};
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130837506, 2130837513, 2130837514, 2130837515, 2130837524};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
        public static final int[] GradientColorItem = {16843173, 16844052};
        public static final int GradientColorItem_android_color = 0;
        public static final int GradientColorItem_android_offset = 1;
        public static final int GradientColor_android_centerColor = 7;
        public static final int GradientColor_android_centerX = 3;
        public static final int GradientColor_android_centerY = 4;
        public static final int GradientColor_android_endColor = 1;
        public static final int GradientColor_android_endX = 10;
        public static final int GradientColor_android_endY = 11;
        public static final int GradientColor_android_gradientRadius = 5;
        public static final int GradientColor_android_startColor = 0;
        public static final int GradientColor_android_startX = 8;
        public static final int GradientColor_android_startY = 9;
        public static final int GradientColor_android_tileMode = 6;
        public static final int GradientColor_android_type = 2;
        private styleable() {}
    }
}
