/*
 * Holds a JavaScript snippet for a page to evaluate. If the page's egret ticker is running, not
 * paused, and its last timestamp trails egret's timer by more than 200 ms, the snippet calls
 * update once. It then returns the page's own pulse hook result, or false when that hook is
 * missing or throws.
 */
package cn.zalmedor.workspace;

final class GameBackgroundPulse {
    static final String SCRIPT =
            "(function(){\n"
                    + "  try {\n"
                    + "    var e=window.egret,t=e&&e.ticker;\n"
                    + "    if(t&&!t.isPaused&&typeof t.update==='function'&&typeof e.getTimer==='function'\n"
                    + "        &&typeof t.lastTimeStamp==='number'&&e.getTimer()-t.lastTimeStamp>200){\n"
                    + "      t.update();\n"
                    + "    }\n"
                    + "  } catch(e) { }\n"
                    + "  try {\n"
                    + "    return typeof window.__hangjiBackgroundPulse==='function'"
                    + "&&window.__hangjiBackgroundPulse();\n"
                    + "  } catch(e) { return false; }\n"
                    + "})()\n";

    private GameBackgroundPulse() {
    }
}
