/*
 * Validates a JSON growth-settings string and rebuilds it in a fixed shape: a deduplicated array
 * of whole-number recipe ids plus five boolean flags. Rule violations throw
 * IllegalArgumentException, while malformed JSON or a missing recipes array fail inside org.json.
 */
package cn.zalmedor.workspace;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class DzscGrowthSettings {
    /**
     * normalize accepts this as it stands, adding the five flags as false.
     */
    static final String EMPTY = "{\"recipes\":[]}";

    static String normalize(String raw) throws Exception {
        // The 6000-character and 100-item caps bound the work before and after parsing.
        if (raw == null || raw.length() > 6000) {
            throw new IllegalArgumentException();
        }
        JSONObject source = new JSONObject(raw);
        JSONObject settings = new JSONObject();
        JSONArray items = source.getJSONArray("recipes");
        JSONArray recipes = new JSONArray();
        if (items.length() > 100) {
            throw new IllegalArgumentException();
        }
        HashSet<Integer> seen = new HashSet<>();
        for (int i = 0; i < items.length(); i++) {
            Object value = items.get(i);
            if (!(value instanceof Number)) {
                throw new IllegalArgumentException();
            }
            double number = ((Number) value).doubleValue();
            // Only whole numbers from 1 to 100000000 pass, so 3.0 becomes 3 while 2.5 and 0 are
            // rejected; the range fits in int, so the cast is exact.
            if (number < 1
                    || number > 100_000_000
                    || number != Math.rint(number)) {
                throw new IllegalArgumentException();
            }
            int recipeId = (int) number;
            // Duplicates are dropped in first-seen order: [5, 2, 5] becomes [5, 2].
            if (seen.add(recipeId)) {
                recipes.put(recipeId);
            }
        }
        settings.put("recipes", recipes);
        for (String key : new String[] {
                "currency", "equipment", "chance", "activate",
                "breakthrough"
        }) {
            // Missing flags default to false, and present ones must be JSON booleans, so the
            // string "true" is rejected.
            Object value = source.has(key) ? source.get(key) : false;
            if (!(value instanceof Boolean)) {
                throw new IllegalArgumentException();
            }
            settings.put(key, value);
        }
        return settings.toString();
    }
}
