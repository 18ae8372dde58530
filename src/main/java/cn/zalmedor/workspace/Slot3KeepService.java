/*
 * Runs the shared SlotKeepService behaviour for zero-based slot index 2.
 */
package cn.zalmedor.workspace;

public class Slot3KeepService extends SlotKeepService {
    @Override protected int slotIndex() { return 2; }
}
