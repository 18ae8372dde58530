/*
 * Runs the shared SlotKeepService behaviour for zero-based slot index 0.
 */
package cn.zalmedor.workspace;

/** 槽 0 的保活服务。 */
public class Slot1KeepService extends SlotKeepService {
    @Override protected int slotIndex() { return 0; }
}
