/*
 * Runs the shared SlotKeepService behaviour for zero-based slot index 3.
 */
package cn.zalmedor.workspace;

public class Slot4KeepService extends SlotKeepService {
    @Override protected int slotIndex() { return 3; }
}
