/*
 * Holds integer Android resource identifiers, grouped into nested string and xml classes, for the
 * browser labels and one xml resource.
 */
package app.dalderen.media;

public final class AppResourceIds {
    public static final class string {
        public static int glim_browser_back = 2131951815;
        public static int glim_browser_open_failed = 2131951816;
        public static int glim_browser_system = 2131951817;
        public static int glim_browser_system_download = 2131951818;

        private string() {
        }
    }
    public static final class xml {
        public static int glim_media_paths = 2132148228;

        private xml() {
        }
    }

    /**
     * Private constructors here and in the nested classes keep these holders from being
     * instantiated.
     */
    private AppResourceIds() {
    }
}
