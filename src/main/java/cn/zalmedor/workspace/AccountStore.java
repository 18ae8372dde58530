/*
 * Keeps the six account slots in SharedPreferences, one JSON object per slot, together with each
 * slot's live flag.
 */
package cn.zalmedor.workspace;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each slot is stored as a JSON string under slot_0 to slot_5 and its live flag under live_0 to
 * live_5, all in the one private preferences file named accounts.
 */
final class AccountStore {
    static final int SLOTS = 6;
    private static final String PREFS = "accounts";

    private final Context context;

    AccountStore(Context context) {
        // The application context is kept when there is one, so a store created from an activity
        // does not hold on to that activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    SharedPreferences prefs() {
        return prefs(context);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Six entries in slot order; an empty slot is null. */
    Account[] load() {
        Account[] accounts = new Account[SLOTS];
        SharedPreferences prefs = prefs();
        for (int slot = 0; slot < SLOTS; slot++) {
            String json = prefs.getString("slot_" + slot, null);
            // A missing key leaves the slot null.
            if (json == null) continue;
            try {
                JSONObject o = new JSONObject(json);
                // Only id is required: without it getString throws and the slot reads as empty;
                // name, url and cdk fall back to empty strings, and the slot number comes from the
                // key, not the JSON.
                accounts[slot] = new Account(o.getString("id"), o.optString("name"),
                        o.optString("url"), o.optString("cdk"), slot);
            } catch (JSONException ignored) {
                // A damaged entry reads as an empty slot.
            }
        }
        return accounts;
    }

    Account get(int slot) {
        // Every call reads and parses all six entries; a slot outside 0 to 5 gives null.
        return slot < 0 || slot >= SLOTS ? null : load()[slot];
    }

    Account findById(String id) {
        if (id == null) return null;
        for (Account account : load()) if (account != null && account.id.equals(id)) return account;
        return null;
    }

    /** Writes all six slots; a null entry empties its slot. */
    void save(Account[] accounts) {
        SharedPreferences.Editor editor = prefs().edit();
        for (int slot = 0; slot < SLOTS; slot++) {
            // Entries beyond the array's length count as null, so a shorter array empties the
            // later slots.
            Account account = slot < accounts.length ? accounts[slot] : null;
            if (account == null) { editor.remove("slot_" + slot); continue; }
            try {
                editor.putString("slot_" + slot, new JSONObject().put("id", account.id)
                        .put("name", account.name).put("url", account.url)
                        .put("cdk", account.cdk).toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        // commit writes all six keys in one batch before returning.
        editor.commit();
    }

    static String liveKey(int slot) {
        return "live_" + slot;
    }

    /**
     * Static so callers holding only a Context can set or read a flag; apply writes in the
     * background, and a flag never set reads as false.
     */
    static void setSlotLive(Context context, int slot, boolean live) {
        prefs(context).edit().putBoolean(liveKey(slot), live).apply();
    }

    static boolean isSlotRunning(Context context, int slot) {
        return prefs(context).getBoolean(liveKey(slot), false);
    }
}
