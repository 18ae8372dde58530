/*
 * Maps a zero-based slot index to its fixed activity class.
 */
package cn.zalmedor.workspace;

/** One explicit Activity class per workspace slot. */
public final class SlotActivities {

  private static final Class<?>[] CLASSES = {
    Slot1Activity.class, Slot2Activity.class, Slot3Activity.class,
    Slot4Activity.class, Slot5Activity.class, Slot6Activity.class
  };

  private SlotActivities() {}

  public static Class<?> forSlot(int slot) {
    // Out-of-range slots are clamped rather than rejected, so -1 gives Slot1Activity and 9 gives
    // Slot6Activity.
    return CLASSES[Math.max(0, Math.min(CLASSES.length - 1, slot))];
  }
}
