package com.briviria;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int applovin_card_learn_more = 2131231097;
        public static int applovin_card_muted = 2131231098;
        public static int applovin_card_replay = 2131231099;
        public static int applovin_card_unmuted = 2131231100;

        private drawable() {
        }
    }

    public static final class id {
        public static int applovin_card_action_button = 2131362333;
        public static int applovin_card_app_description_text_view = 2131362334;
        public static int applovin_card_app_icon = 2131362335;
        public static int applovin_card_bottom_bar_layout = 2131362336;
        public static int applovin_card_bottom_bar_left_layout = 2131362337;
        public static int applovin_card_bottom_bar_right_layout = 2131362338;
        public static int applovin_card_caption = 2131362339;
        public static int applovin_card_content_layout = 2131362340;
        public static int applovin_card_description_layout = 2131362341;
        public static int applovin_card_outer_layout = 2131362342;
        public static int applovin_card_overlay_learn_more_image = 2131362343;
        public static int applovin_card_overlay_learn_more_layout = 2131362344;
        public static int applovin_card_overlay_learn_more_text = 2131362345;
        public static int applovin_card_overlay_replay_image = 2131362346;
        public static int applovin_card_overlay_replay_layout = 2131362347;
        public static int applovin_card_overlay_replay_text = 2131362348;
        public static int applovin_card_star_rating = 2131362349;
        public static int applovin_card_title = 2131362350;
        public static int applovin_card_title_layout = 2131362351;
        public static int applovin_card_top_bar_layout = 2131362352;
        public static int applovin_card_video_ad_view = 2131362353;
        public static int applovin_media_image = 2131362354;
        public static int applovin_media_replay_overlay = 2131362355;

        private id() {
        }
    }

    public static final class layout {
        public static int applovin_card_media_view = 2131558627;
        public static int applovin_card_replay_overlay = 2131558628;
        public static int applovin_card_view = 2131558629;

        private layout() {
        }
    }

    public static final class xml {
        public static int network_security_config = 2132082691;

        private xml() {
        }
    }
}
