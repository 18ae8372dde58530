/*
 * Defines integer codes and an attachment key shared across slot classes, and maps a slot index to
 * its render service class.
 */
package cn.zalmedor.workspace;

final class SlotProtocol {
  static final String ATTACHMENT = "attachment";

  static final int ATTACH = 1, RESIZE = 2, DETACH = 3, OPEN = 4, CLOSE = 5;
  static final int INPUT = 6, VISIBLE = 7, TOUCH = 8;
  static final int SURFACE = 10, STATE = 11, FOCUS = 12, EDIT = 13, LEGACY_ATTACHED = 14;

  // Render service class for each slot.
  static Class<?> service(int slot) {
    // There is no clamping here, so an index outside 0 to 5 throws ArrayIndexOutOfBoundsException.
    return new Class<?>[] {
      SlotRenderService.Slot1.class, SlotRenderService.Slot2.class, SlotRenderService.Slot3.class,
      SlotRenderService.Slot4.class, SlotRenderService.Slot5.class, SlotRenderService.Slot6.class
    }[slot];
  }
}
