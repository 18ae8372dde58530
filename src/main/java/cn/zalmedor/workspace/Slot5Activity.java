/*
 * Runs the shared SlotActivity behaviour for zero-based slot index 4.
 */
package cn.zalmedor.workspace;

public class Slot5Activity extends SlotActivity {
    @Override protected int slotIndex() { return 4; }
}
