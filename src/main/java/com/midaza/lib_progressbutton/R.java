package com.midaza.lib_progressbutton;

public final class R {

    public static final class color {


        public static final int holo_orange_light = 0x7f0e003f;
        public static final int blue_normal = 0x7f0e000f;
        public static final int blue_pressed = 0x7f0e0010;
        public static final int progress_bg = 0x7f0e0059;
        public static final int purple_progress = 0x7f0e005a;

        public static final int holo_blue_bright = 0x7f0e003d;
        public static final int gay_progress = 0x7f0e0035;
        public static final int green_complete = 0x7f0e0036;
        public static final int holo_green_light = 0x7f0e003e;

        public static final int holo_red_light = 0x7f0e0040;

        public static final int colorAccent = 0x7f0e0019;
        public static final int colorPrimary = 0x7f0e001a;
        public static final int colorPrimaryDark = 0x7f0e001b;
        public static final int red_error = 0x7f0e005b;
    }

    public static final class styleable {

        public static final int progressButton_buttonCornerRadius = 4;
        public static final int progressButton_buttonNormalColor = 2;
        public static final int progressButton_buttonPressedColor = 3;
        public static final int progressButton_progressBgColor = 1;
        public static final int progressButton_progressColor = 0;
        public static final int progressButton_showProgressNum = 5;

        public static final int[] progressButton = {
                0x7f010186, 0x7f010187, 0x7f010188, 0x7f010189,
                0x7f01018a, 0x7f01018b
        };
    }

    public static final class dimen {

        public static final int corner_radius = 0x7f0a005b;

        public static final int layer_padding = 0x7f0a008a;
    }

    public static final class drawable {

        public static final int rect_normal = 0x7f020082;

        public static final int rect_pressed = 0x7f020083;
        public static final int rect_progress = 0x7f020084;
        public static final int rect_progressbg = 0x7f020085;
    }

    public static final class string {

        public static final int app_name = 0x7f090039;
    }

    public static final class attr {

        public static final int showProgressNum = 0x7f01018b;
        public static final int buttonPressedColor = 0x7f010189;
        public static final int buttonCornerRadius = 0x7f01018a;
        public static final int progressColor = 0x7f010186;

        public static final int buttonNormalColor = 0x7f010188;
        public static final int progressBgColor = 0x7f010187;
    }
}
