/*
 * Holds int resource ids for three strings and one style, grouped in nested classes named after
 * their resource type.
 */
package com.gardalor.WebRTCModule;

/**
 * Private constructors on the outer and nested classes stop them from being instantiated, so they
 * serve only as holders of their static fields.
 */
public final class ResourceIds {

    public static final class string {
        private string() {
        }

        public static int media_projection_notification_text = 2131951879;
        public static int media_projection_notification_title = 2131951880;
        public static int ongoing_notification_channel_name = 2131951952;
    }

    public static final class style {
        private style() {
        }

        public static int AppTheme = 2132017165;
    }

    private ResourceIds() {
    }
}
