/*
 * Runs the shared SlotKeepService behaviour for zero-based slot index 4.
 */
package cn.zalmedor.workspace;

public class Slot5KeepService extends SlotKeepService {
    @Override protected int slotIndex() { return 4; }
}
