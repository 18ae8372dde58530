/*
 * Runs the shared SlotKeepService behaviour for zero-based slot index 1.
 */
package cn.zalmedor.workspace;

public class Slot2KeepService extends SlotKeepService {
    @Override protected int slotIndex() { return 1; }
}
