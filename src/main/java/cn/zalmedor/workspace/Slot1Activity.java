/*
 * Runs the shared SlotActivity behaviour for zero-based slot index 0.
 */
package cn.zalmedor.workspace;

/** 槽 0 的 Activity。 */
public class Slot1Activity extends SlotActivity {
    @Override protected int slotIndex() { return 0; }
}
