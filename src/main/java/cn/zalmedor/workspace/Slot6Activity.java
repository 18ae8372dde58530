/*
 * Supplies zero-based slot index 5, the sixth slot, to inherited behaviour.
 */
package cn.zalmedor.workspace;

/** Sixth independent workspace slot. */
public class Slot6Activity extends SlotActivity {
    @Override
    protected int slotIndex() {
        return 5;
    }
}
