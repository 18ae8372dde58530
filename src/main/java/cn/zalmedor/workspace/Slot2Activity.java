/*
 * Runs the shared SlotActivity behaviour for zero-based slot index 1.
 */
package cn.zalmedor.workspace;

public class Slot2Activity extends SlotActivity {
    @Override protected int slotIndex() { return 1; }
}
