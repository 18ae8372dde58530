/*
 * Validates a JSON combat-settings document and rebuilds it with only recognised fields: target
 * enemies, chase type ids, a chase-any-map flag and the strategy, grab and chase sub-objects.
 * enemies and chaseTypes are required; every other field falls back to a default when absent, so
 * the output always has all six top-level keys. The private integer helper supplies defaults and
 * range checks for the numeric options. JSON shape errors throw from org.json and rule violations
 * throw IllegalArgumentException.
 */
package cn.zalmedor.workspace;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class DzscCombatSettings {
    /**
     * Smallest accepted input; normalize(EMPTY) adds strategy, grab and chase with their defaults.
     */
    static final String EMPTY = "{\"enemies\":[],\"chaseTypes\":[],\"chaseAnyMap\":false}";

    static String normalize(String raw) throws Exception {
        if (raw == null || raw.length() > 24000) {
            throw new IllegalArgumentException();
        }
        JSONObject source = new JSONObject(raw);
        JSONObject clean = new JSONObject();

        // Both arrays are required; getJSONArray throws when either is missing or not an array.
        JSONArray inputEnemies = source.getJSONArray("enemies");
        JSONArray inputTypes = source.getJSONArray("chaseTypes");
        if (inputEnemies.length() > 50 || inputTypes.length() > 100) {
            throw new IllegalArgumentException();
        }
        JSONArray enemies = new JSONArray();
        JSONArray types = new JSONArray();
        HashSet<String> seenEnemies = new HashSet<>();
        for (int i = 0; i < inputEnemies.length(); i++) {
            JSONObject input = inputEnemies.getJSONObject(i);
            JSONObject enemy = new JSONObject();
            boolean hasValue = false;
            String[] fields = {"name", "server", "guild"};
            for (String field : fields) {
                // Each enemy must have all three fields as strings (get throws when absent); other
                // fields of the input object are dropped.
                Object value = input.get(field);
                if (!(value instanceof String)) {
                    throw new IllegalArgumentException();
                }
                String text = ((String) value).trim();
                // After trimming, each field is at most 64 characters with no control characters,
                // and at least one must be non-empty, so an enemy whose three fields are blank or
                // spaces is rejected.
                if (text.length() > 64 || text.matches("(?s).*[\\x00-\\x1f\\x7f].*")) {
                    throw new IllegalArgumentException();
                }
                hasValue |= !text.isEmpty();
                enemy.put(field, text);
            }
            if (!hasValue) {
                throw new IllegalArgumentException();
            }
            // Duplicates are found by comparing the serialised text of the rebuilt object, so
            // enemies equal after trimming collapse to the first one.
            if (seenEnemies.add(enemy.toString())) {
                enemies.put(enemy);
            }
        }

        HashSet<Integer> seenTypes = new HashSet<>();
        for (int i = 0; i < inputTypes.length(); i++) {
            Object value = inputTypes.get(i);
            if (!(value instanceof Number)) {
                throw new IllegalArgumentException();
            }
            double number = ((Number) value).doubleValue();
            // Same whole-number rule as the scene ids: 1 to 1000000, duplicates dropped in
            // first-seen order.
            if (number < 1 || number > 1000000 || number != Math.rint(number)) {
                throw new IllegalArgumentException();
            }
            if (seenTypes.add((int) number)) {
                types.put((int) number);
            }
        }

        // Optional, but must be a JSON boolean when present.
        Object chaseAnyMap = source.has("chaseAnyMap")
                ? source.get("chaseAnyMap") : Boolean.FALSE;
        if (!(chaseAnyMap instanceof Boolean)) {
            throw new IllegalArgumentException();
        }

        JSONObject sourceStrategy = source.has("strategy")
                ? source.getJSONObject("strategy") : new JSONObject();
        JSONObject sourceGrab = source.has("grab") ? source.getJSONObject("grab") : new JSONObject();
        String[] defaultPriority = {"chaseEnemy", "autoGrabBelong", "designatedAttack", "lockEnemy", "attackNearest"};
        JSONArray inputPriority = sourceStrategy.has("priority")
                ? sourceStrategy.getJSONArray("priority") : new JSONArray(defaultPriority);
        // Priority must be a permutation of the five defaults: exactly five entries with each
        // default appearing once leaves room for no other value. It is stored as given after this
        // check.
        if (inputPriority.length() != defaultPriority.length) {
            throw new IllegalArgumentException();
        }
        for (String expected : defaultPriority) {
            int count = 0;
            for (int i = 0; i < inputPriority.length(); i++) {
                if (expected.equals(inputPriority.get(i))) {
                    count++;
                }
            }
            if (count != 1) {
                throw new IllegalArgumentException();
            }
        }

        // integer floors at zero, so lostWaitMs defaults to 3000 yet accepts any whole value from
        // 0 to 15000.
        int maxDistance = integer(sourceStrategy, "maxDistance", 0, 10000);
        int lostWaitMs = integer(sourceStrategy, "lostWaitMs", 3000, 15000);
        Object switchMode = sourceStrategy.has("switchMode") ? sourceStrategy.get("switchMode") : "sticky";
        if (!"sticky".equals(switchMode) && !"nearest".equals(switchMode)) {
            throw new IllegalArgumentException();
        }

        JSONArray sourceNames = sourceGrab.has("bossNames")
                ? sourceGrab.getJSONArray("bossNames") : new JSONArray();
        if (sourceNames.length() > 30) {
            throw new IllegalArgumentException();
        }
        JSONArray bossNames = new JSONArray();
        HashSet<String> seenNames = new HashSet<>();
        for (int i = 0; i < sourceNames.length(); i++) {
            Object value = sourceNames.get(i);
            if (!(value instanceof String)) {
                throw new IllegalArgumentException();
            }
            String name = ((String) value).trim();
            // Emptiness, length and dedup use the trimmed name, but control characters are checked
            // on the raw value, so one at either end is rejected rather than trimmed away.
            if (name.isEmpty() || name.length() > 64 || ((String) value).matches("(?s).*[\\x00-\\x1f\\x7f].*")) {
                throw new IllegalArgumentException();
            }
            if (seenNames.add(name)) {
                bossNames.put(name);
            }
        }
        Object ownerMode = sourceGrab.has("ownerMode") ? sourceGrab.get("ownerMode") : "any";
        Object resume = sourceGrab.has("resume") ? sourceGrab.get("resume") : Boolean.TRUE;
        // ownerMode accepts only any or enemies and resume must be boolean; their defaults are any
        // and true.
        if ((!"any".equals(ownerMode) && !"enemies".equals(ownerMode))
                || !(resume instanceof Boolean)) {
            throw new IllegalArgumentException();
        }
        JSONObject sourceChase = source.has("chase") ? source.getJSONObject("chase") : new JSONObject();
        int maxDuration = integer(sourceChase, "maxDurationMs", 120000, 600000);
        int missingWait = integer(sourceChase, "missingWaitMs", 15000, 60000);
        Object stopOnDeath = sourceChase.has("stopOnDeath")
                ? sourceChase.get("stopOnDeath") : Boolean.TRUE;
        Object finishAction = sourceChase.has("finishAction")
                ? sourceChase.get("finishAction") : "stay";
        // maxDurationMs gains a lower bound of 10000 here on top of integer's 0 to 600000;
        // missingWaitMs keeps 0 to 60000.
        if (maxDuration < 10000
                || !(stopOnDeath instanceof Boolean)
                || (!"stay".equals(finishAction) && !"hangup".equals(finishAction))) {
            throw new IllegalArgumentException();
        }

        JSONObject chase = new JSONObject();
        chase.put("maxDurationMs", maxDuration);
        chase.put("missingWaitMs", missingWait);
        chase.put("stopOnDeath", stopOnDeath);
        chase.put("finishAction", finishAction);
        JSONObject strategy = new JSONObject();
        JSONObject grab = new JSONObject();
        strategy.put("priority", inputPriority);
        strategy.put("maxDistance", maxDistance);
        strategy.put("lostWaitMs", lostWaitMs);
        strategy.put("switchMode", switchMode);
        grab.put("bossNames", bossNames);
        grab.put("ownerMode", ownerMode);
        grab.put("resume", resume);

        clean.put("enemies", enemies);
        clean.put("chaseTypes", types);
        clean.put("chaseAnyMap", chaseAnyMap);
        clean.put("strategy", strategy);
        clean.put("grab", grab);
        clean.put("chase", chase);
        return clean.toString();
    }

    /**
     * Absent gives fallback, which passes the same checks; otherwise the value must be a finite
     * whole number from 0 to max. Example: with max 10000, 250 returns 250, while 250.5, -1 or a
     * string throws.
     */
    private static int integer(JSONObject source, String field, int fallback, int max) throws Exception {
        Object value = source.has(field) ? source.get(field) : fallback;
        if (!(value instanceof Number)) {
            throw new IllegalArgumentException();
        }
        double number = ((Number) value).doubleValue();
        if (Double.isNaN(number) || Double.isInfinite(number)
                || number < 0 || number > max || number != Math.rint(number)) {
            throw new IllegalArgumentException();
        }
        return (int) number;
    }

}
