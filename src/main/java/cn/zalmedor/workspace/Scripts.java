/*
 * Builds JavaScript source for injection into a page. wrap runs the given code once per account
 * key per window, clears the timers the previous run of the same scope registered, and records
 * timers created while the code runs. confirmedGlobal appends an expression whose value reports
 * whether the expected global build is active.
 */
package cn.zalmedor.workspace;

import org.json.JSONObject;

/** Wraps global/private scripts so re-injection cannot run them twice or duplicate their timers. */
final class Scripts {
    private Scripts() {}

    /**
     * JSONObject.quote turns each value into a JS string literal. The account is marked seen only
     * after the code finishes without throwing, so a failing script runs again on the next
     * injection. setInterval and setTimeout are replaced only while the code runs synchronously
     * and restored in finally; timers created later from callbacks are not recorded. Each stored
     * id gets both clearInterval and clearTimeout because the list mixes both kinds.
     */
    static String wrap(String accountId, String scope, String label, String code) {
        String key = JSONObject.quote(accountId);
        String id = JSONObject.quote(scope);
        String prefix = JSONObject.quote("[多开] " + label + "执行异常：");
        return "(function(){try{var __dkw=window,__dks=__dkw.__zalmedorSeen||(__dkw.__zalmedorSeen={});"
                + "if(__dks[" + key + "])return;"
                + "__dkw.__zalmedorAppVersion=" + JSONObject.quote("1.3.30-dzsc-entry-test")
                + ";__dkw.__zalmedorAppVersionCode=43;"
                + "var __dkr=__dkw.__zalmedorTimers||(__dkw.__zalmedorTimers={}),__dko=__dkr[" + id + "];"
                + "if(__dko){for(var __dki=0;__dki<__dko.length;__dki++){__dkw.clearInterval(__dko[__dki]);__dkw.clearTimeout(__dko[__dki]);}}"
                + "var __dkl=[],__dksi=__dkw.setInterval,__dkst=__dkw.setTimeout;"
                + "__dkw.setInterval=function(){var i=__dksi.apply(__dkw,arguments);__dkl.push(i);return i;};"
                + "__dkw.setTimeout=function(){var i=__dkst.apply(__dkw,arguments);__dkl.push(i);return i;};"
                + "try{\n" + code + "\n__dks[" + key + "]=1;}"
                + "finally{__dkw.setInterval=__dksi;__dkw.setTimeout=__dkst;__dkr[" + id + "]=__dkl;}"
                + "}catch(__dke){console.error(" + prefix + "+((__dke&&__dke.stack)||__dke));}})();";
    }

    /** Injects the global script and checks that the expected build is running in the current document. */
    static String confirmedGlobal(String accountId, String code, String build) {
        // The appended function's return value is the script's result: true only when this account
        // is marked seen, __hangjiBuild equals build, and the kernel and loop-status globals are
        // truthy.
        String expected = JSONObject.quote(build);
        return wrap(accountId, "global", "自动更新", code) + "(function(){return !!"
                + "(window.__zalmedorSeen&&window.__zalmedorSeen[" + JSONObject.quote(accountId)
                + "]&&window.__hangjiBuild===" + expected
                + "&&window.__hangjiFeatureKernel&&window.__hangjiLoopStatus);})()";
    }
}
