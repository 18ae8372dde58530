/*
 * Validates a JSON challenge-settings document and rebuilds it with only recognised fields,
 * filling defaults where input is absent. normalize parses the text once, then builds three
 * sections in turn: the scene-id arrays, the task rotation (order plus per-task limits) and the
 * per-task schedule policies. Rotation and policies each accept a prefix of the task key list,
 * whose length must be one of a fixed set, and extend it to the full list with defaults. Malformed
 * JSON or a value of the wrong JSON type throws from org.json; any other rule violation throws
 * IllegalArgumentException.
 */
package cn.zalmedor.workspace;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class DzscChallengeSettings {
    /**
     * Minimal accepted input: it supplies the required jingxuScenes array, so normalize(EMPTY)
     * returns every scene array empty with default rotation and policies.
     */
    static final String EMPTY = "{\"jingxuScenes\":[],\"shehunScenes\":[],\"youmingScenes\":[],\"yunshenScenes\":[],"
            + "\"personalBossScenes\":[]}";

    static String normalize(String raw) throws Exception {
        if (raw == null || raw.length() > 24000) {
            throw new IllegalArgumentException();
        }

        JSONObject source = new JSONObject(raw);
        JSONObject clean = new JSONObject();

        String[] arrays = {
            "jingxuScenes", "shehunScenes", "youmingScenes", "yunshenScenes",
            "expScenes", "iceScenes", "bloodMoonScenes", "wanxiangScenes",
            "treeHarvestScenes", "refineHellScenes", "runeBossScenes",
            "demonMountainScenes", "cloakBossScenes", "holyBossScenes",
            "swordBossScenes", "wanxiangPalaceScenes", "beastIslandScenes",
            "flagBossScenes", "totemBossScenes",
            "demonRealmScenes", "zodiacScenes", "immortalRealmScenes",
            "personalBossScenes"
        };
        for (String field : arrays) {
            // jingxuScenes is the only required array; any other absent array becomes empty.
            if (!source.has(field) && field.equals("jingxuScenes")) {
                throw new IllegalArgumentException();
            }
            JSONArray input = source.has(field) ? source.getJSONArray(field) : new JSONArray();
            JSONArray output = new JSONArray();
            if (input.length() > 100) {
                throw new IllegalArgumentException();
            }
            HashSet<Integer> seen = new HashSet<>();
            for (int i = 0; i < input.length(); i++) {
                Object value = input.get(i);
                if (!(value instanceof Number)) {
                    throw new IllegalArgumentException();
                }
                double number = ((Number) value).doubleValue();
                // Each id must be a whole number from 1 to 1000000; NaN fails the rint comparison
                // and infinities fail the range, so the int cast below is exact. Example: 12.0 is
                // kept as 12, 12.5 is rejected.
                if (number < 1 || number > 1000000 || number != Math.rint(number)) {
                    throw new IllegalArgumentException();
                }
                // Duplicates are dropped, keeping first-occurrence order: [5, 3, 5] becomes [5,
                // 3].
                if (seen.add((int) number)) {
                    output.put((int) number);
                }
            }
            clean.put(field, output);
        }

        // Fixed list of 44 task keys; the output limits and policies always carry an entry for
        // every key.
        String[] taskKeys = {"runHangupBoss", "runCoin", "runJingxu", "runShehun", "runYouming", "runYunshen",
            "runMolong", "runFengmo", "runGuild", "runRich", "runExp", "runIce",
            "runBloodMoon", "runWanxiang", "runTreeHarvest", "runDart",
            "runRedPacket", "runParty", "runRefineHell", "runTower",
            "runSoulRecovery", "runRuneBoss", "runDemonMountain",
            "runCloakBoss", "runOpeningTrial", "runHolyBoss",
            "runSwordBoss", "runWanxiangPalace",
            "runBeastIsland", "runFlagBoss", "runTotemBoss",
            "runDemonRealm", "runZodiac", "runImmortalRealm",
            "runXianzhiTrial",
            "runGoldenPig", "runAlienAbyss", "runLegendJourney",
            "runExpeditionRace", "runHiddenBoss", "runShadowBoss",
            "runAlienSoldier", "runAlienLord", "runPersonalBoss"};

        JSONObject rotation = new JSONObject();
        JSONObject limits = new JSONObject();
        JSONArray order = new JSONArray();
        if (source.has("rotation")) {
            JSONObject sourceRotation = source.getJSONObject("rotation");
            // When rotation is given, both limits and order must exist; the getters throw
            // otherwise.
            JSONObject sourceLimits = sourceRotation.getJSONObject("limits");
            JSONArray sourceOrder = sourceRotation.getJSONArray("order");
            int count = sourceOrder.length();
            // && binds tighter than ||, so this rejects either a count outside the accepted prefix
            // lengths (10 through 43, or all 44) or a limits object whose size differs from that
            // count.
            if (count != 10 && count != 18 && count != 20 && count != 21
                    && count != 23 && count != 25 && count != 28
                    && count != 31 && count != 35 && count != 37
                    && count != 39 && count != 41 && count != 43
                    && count != taskKeys.length || sourceLimits.length() != count) {
                throw new IllegalArgumentException();
            }
            // A shorter order covers only a prefix of the task keys; the remaining keys are appended with defaults.
            List<String> allowed = Arrays.asList(Arrays.copyOf(taskKeys, count));
            HashSet<String> seen = new HashSet<>();
            for (int i = 0; i < count; i++) {
                Object key = sourceOrder.get(i);
                // Each entry must be a distinct string from the first count keys; with count
                // entries this makes order an exact permutation of that prefix. Example: count 10
                // accepts any arrangement of runHangupBoss through runRich.
                if (!(key instanceof String) || !allowed.contains(key) || !seen.add((String) key)) {
                    throw new IllegalArgumentException();
                }
                order.put(key);
            }
            // Keys outside the prefix are appended in list order with limit 1, so the output order
            // always holds all 44 keys.
            for (String key : taskKeys) {
                if (!allowed.contains(key)) {
                    order.put(key);
                    limits.put(key, 1);
                } else {
                    // get throws if a prefix key is absent; since limits has exactly count
                    // entries, it can hold no other keys.
                    Object value = sourceLimits.get(key);
                    if (!(value instanceof Number)) {
                        throw new IllegalArgumentException();
                    }
                    double number = ((Number) value).doubleValue();
                    if (!Double.isFinite(number) || number < 1 || number > 20 || number != Math.rint(number)) {
                        throw new IllegalArgumentException();
                    }
                    limits.put(key, (int) number);
                }
            }
        } else {
            for (String key : taskKeys) {
                order.put(key);
                limits.put(key, 1);
            }
        }
        rotation.put("order", order);
        rotation.put("limits", limits);
        clean.put("rotation", rotation);

        JSONObject policies = new JSONObject();
        JSONObject sourcePolicies = source.has("policies") ? source.getJSONObject("policies") : null;
        // Policies must have one of the same accepted sizes, checked independently of the
        // rotation's count.
        if (sourcePolicies != null && sourcePolicies.length() != 10 && sourcePolicies.length() != 18
                && sourcePolicies.length() != 20 && sourcePolicies.length() != 21 && sourcePolicies.length() != 23
                && sourcePolicies.length() != 25 && sourcePolicies.length() != 28 && sourcePolicies.length() != 31
                && sourcePolicies.length() != 35 && sourcePolicies.length() != 37 && sourcePolicies.length() != 39
                && sourcePolicies.length() != 41 && sourcePolicies.length() != 43
                && sourcePolicies.length() != taskKeys.length) {
            throw new IllegalArgumentException();
        }
        if (sourcePolicies != null) {
            List<String> allowed = Arrays.asList(
                    Arrays.copyOf(taskKeys, sourcePolicies.length()));
            // With the sizes equal and JSON keys unique, requiring every key to lie in the prefix
            // makes the keys exactly that prefix.
            Iterator<String> keys = sourcePolicies.keys();
            while (keys.hasNext()) {
                if (!allowed.contains(keys.next())) {
                    throw new IllegalArgumentException();
                }
            }
        }
        for (String key : taskKeys) {
            JSONObject input = new JSONObject();
            // Keys inside the prefix read their policy object; later keys, or all keys when
            // policies is absent, get the disabled default below.
            JSONObject item = sourcePolicies != null
                    && Arrays.asList(taskKeys).indexOf(key) < sourcePolicies.length()
                    ? sourcePolicies.getJSONObject(key) : null;
            if (item != null) {
                // Four entries, plus the three reads below throwing when absent, means an item
                // holds precisely enabled, daily, start and end.
                if (item.length() != 4 || !(item.get("enabled") instanceof Boolean)) {
                    throw new IllegalArgumentException();
                }
                input.put("enabled", item.getBoolean("enabled"));
                String[] fields = {"daily", "start", "end"};
                for (String field : fields) {
                    Object value = item.get(field);
                    if (!(value instanceof Number)) {
                        throw new IllegalArgumentException();
                    }
                    double number = ((Number) value).doubleValue();
                    // daily must be a whole number 0 to 9999, start and end 0 to 1439. Example:
                    // start 480, end 1020 passes; 1440 or 480.5 fails.
                    if (!Double.isFinite(number) || number != Math.rint(number)
                            || number < 0
                            || number > (field.equals("daily") ? 9999 : 1439)) {
                        throw new IllegalArgumentException();
                    }
                    input.put(field, (int) number);
                }
                // An enabled policy needs distinct start and end; a disabled one may have them
                // equal.
                if (input.getBoolean("enabled") && input.getInt("start") == input.getInt("end")) {
                    throw new IllegalArgumentException();
                }
            } else {
                input.put("daily", 0);
                input.put("enabled", false);
                input.put("start", 0);
                input.put("end", 0);
            }
            policies.put(key, input);
        }
        clean.put("policies", policies);
        // Input fields not named above never reach the output.
        return clean.toString();
    }
}
