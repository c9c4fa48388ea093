/*
 * Holds integer resource ids for six ringtone sounds and one drawable, grouped in nested classes
 * by resource type.
 */
package app.dalderen.androidruntime;

/// Resource ids of ringtone sounds and drawables.
public final class AppStrings {
  public static final class raw {
    private raw() {}

    /**
     * These fields are mutable statics, not constants, so readers see whatever value was last
     * assigned.
     */
    public static int glim_ring_classic = 2131886092;
    public static int glim_ring_neutral_call = 2131886093;
    public static int glim_ring_r30 = 2131886094;
    public static int glim_ring_r34 = 2131886095;
    public static int glim_ring_r40 = 2131886096;
    public static int glim_ring_soft_light = 2131886097;
  }
  public static final class drawable {
    private drawable() {}

    public static int glim_call_open = 2131231661;
  }
  private AppStrings() {}
}
