/*
 * Supplies zero-based slot index 5 to the inherited keep-alive service.
 */
package cn.zalmedor.workspace;

/** Foreground keep-alive service for slot 6. */
public class Slot6KeepService extends SlotKeepService {

    @Override
    protected int slotIndex() {
        return 5;
    }
}
