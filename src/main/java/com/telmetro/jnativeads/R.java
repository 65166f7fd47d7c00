package com.telmetro.jnativeads;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static int gnt_template_type = 2130903586;
    }

    public static final class color {
        private color() {
        }

        public static int gnt_ad_green = 2131034258;
        public static int gnt_black = 2131034259;
        public static int gnt_blue = 2131034260;
        public static int gnt_gray = 2131034261;
        public static int gnt_green = 2131034262;
        public static int gnt_outline = 2131034263;
        public static int gnt_red = 2131034264;
        public static int gnt_test_background_color = 2131034265;
        public static int gnt_test_background_color_2 = 2131034266;
        public static int gnt_white = 2131034267;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int _10sp = 2131099648;
        public static int gnt_ad_indicator_bar_height = 2131099823;
        public static int gnt_ad_indicator_bottom_margin = 2131099824;
        public static int gnt_ad_indicator_height = 2131099825;
        public static int gnt_ad_indicator_text_size = 2131099826;
        public static int gnt_ad_indicator_top_margin = 2131099827;
        public static int gnt_ad_indicator_width = 2131099828;
        public static int gnt_default_margin = 2131099829;
        public static int gnt_media_view_weight = 2131099830;
        public static int gnt_medium_cta_button_height = 2131099831;
        public static int gnt_medium_template_bottom_weight = 2131099832;
        public static int gnt_medium_template_top_weight = 2131099833;
        public static int gnt_no_margin = 2131099834;
        public static int gnt_no_size = 2131099835;
        public static int gnt_small_cta_button_height = 2131099836;
        public static int gnt_small_margin = 2131099837;
        public static int gnt_text_row_weight = 2131099838;
        public static int gnt_text_size_large = 2131099839;
        public static int gnt_text_size_small = 2131099840;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int gnt_outline_shape = 2131165423;
        public static int gnt_rounded_corners_shape = 2131165424;
        public static int gnt_rounded_corners_shape_2 = 2131165425;
        public static int ic_rc_close = 2131165445;
    }

    public static final class id {
        private id() {
        }

        public static int ad_advertiser = 2131230791;
        public static int ad_app_icon = 2131230792;
        public static int ad_body = 2131230793;
        public static int ad_call_to_action = 2131230794;
        public static int ad_container = 2131230795;
        public static int ad_headline = 2131230798;
        public static int ad_label_top_right = 2131230799;
        public static int advertisement_text = 2131230806;
        public static int bottom_bar = 2131230856;
        public static int box_close = 2131230857;
        public static int close_bar = 2131230894;
        public static int image_view = 2131231014;
        public static int loading_bar_row = 2131231232;
        public static int loading_fill_1 = 2131231233;
        public static int loading_fill_2 = 2131231234;
        public static int loading_fill_3 = 2131231235;
        public static int loading_track_2 = 2131231236;
        public static int loading_track_3 = 2131231237;
        public static int media_view = 2131231256;
        public static int native_ad_view = 2131231294;
        public static int open_store_button = 2131231328;
        public static int quit = 2131231364;
        public static int quit_button = 2131231365;
        public static int quit_button_img = 2131231366;
        public static int quit_button_img2 = 2131231367;
        public static int quit_layout_container = 2131231368;
        public static int time_count = 2131231482;
        public static int time_count_text_view = 2131231483;
        public static int top_bar = 2131231489;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_jnative_landscape = 2131427356;
        public static int native_landscape_2 = 2131427424;
        public static int native_portrait = 2131427425;
        public static int quit_inter = 2131427440;
        public static int quit_inter2 = 2131427441;
        public static int quit_inter3 = 2131427442;
        public static int quit_now = 2131427443;
    }

    public static final class string {
        private string() {
        }

        public static int ad = 2131820577;
        public static int advertisement = 2131820578;
        public static int close_after_2_seconds = 2131820613;
        public static int icon = 2131820691;
        public static int install = 2131820693;
    }

    public static final class style {
        private style() {
        }

        public static int RoundedImageStyle = 2131886408;
    }

    public static final class styleable {
        private styleable() {
        }

        public static int[] TemplateView = {2130903586};
        public static int TemplateView_gnt_template_type = 0;
    }
}
