/*
 * Runs the shared SlotActivity behaviour for zero-based slot index 3.
 */
package cn.zalmedor.workspace;

public class Slot4Activity extends SlotActivity {
    @Override protected int slotIndex() { return 3; }
}
