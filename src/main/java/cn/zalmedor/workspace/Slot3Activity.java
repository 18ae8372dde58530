/*
 * Runs the shared SlotActivity behaviour for zero-based slot index 2.
 */
package cn.zalmedor.workspace;

public class Slot3Activity extends SlotActivity {
    @Override protected int slotIndex() { return 2; }
}
