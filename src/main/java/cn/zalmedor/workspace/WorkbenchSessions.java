/*
 * The main process's registry that the slot processes reach through ContentResolver.call: one
 * lease per slot (an account key and the owner binder that claimed it), the keep-alive setting,
 * the script update authority of ScriptUpdates, and the Dzsc assist settings and challenge budgets
 * kept per identity. A key held by another slot whose owner is still alive is refused; a dead
 * owner's lease counts as free.
 */
package cn.zalmedor.workspace;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONObject;

public final class WorkbenchSessions extends ContentProvider {
    private static final Uri URI = Uri.parse("content://cn.zalmedor.workspace.sessions");
    private static final String[] CONFIGS = {"combatConfig", "challengeConfig", "growthConfig"};
    private final String[] keys = new String[6];
    private final IBinder[] owners = new IBinder[6];

    static Bundle request(Context context, String action, Bundle args) {
        Bundle result = context.getContentResolver().call(URI, action, null, args);
        return result == null ? new Bundle() : result;
    }

    /** Whether a live lease holds the slot (0 to 5). */
    static boolean active(Context context, int slot) {
        Bundle args = new Bundle();
        args.putInt("slot", slot);
        return request(context, "active", args).getBoolean("active");
    }

    /** A CDK account is keyed by its CDK, any other by its URL. */
    static String key(String cdk, String url) {
        String code = cdk == null ? "" : cdk.trim();
        return code.isEmpty() ? "url:" + (url == null ? "" : url.trim()) : "cdk:" + code;
    }

    @Override public boolean onCreate() { return true; }

    @Override public synchronized Bundle call(String action, String arg, Bundle args) {
        Bundle in = args == null ? new Bundle() : args, out = new Bundle();
        int slot = in.getInt("slot", -1);
        switch (action) {
            case "claim": {
                String key = in.getString("key", "");
                if (slot < 0 || slot >= 6 || key.isEmpty()) break;
                for (int i = 0; i < 6; i++)
                    if (i != slot && key.equals(keys[i]) && live(i)) return out;
                keys[slot] = key;
                owners[slot] = in.getBinder("owner");
                out.putBoolean("claimed", true);
                break;
            }
            case "release":
                if (slot >= 0 && slot < 6 && owners[slot] == in.getBinder("owner")) { keys[slot] = null; owners[slot] = null; }
                break;
            case "active":
                out.putBoolean("active", slot >= 0 && slot < 6 && keys[slot] != null && live(slot));
                break;
            case "settings": {
                SharedPreferences settings = prefs("settings");
                if (in.containsKey("keep_alive")) settings.edit().putBoolean("keep_alive", in.getBoolean("keep_alive")).commit();
                out.putBoolean("keep_alive", settings.getBoolean("keep_alive", true));
                break;
            }
            case "script_begin": case "script_status":
                return ScriptUpdates.authority(getContext(), action, args);
            case "dzsc_assist": return assist(in);
            case "dzsc_budget": return budget(in);
            default: break;
        }
        return out;
    }

    private boolean live(int slot) {
        return owners[slot] == null || owners[slot].isBinderAlive();
    }

    /**
     * With only an identity, reads that identity's settings; with task and enabled, switches one
     * task; with a config, stores it. The answer holds every task flag and config, and "saved".
     */
    private Bundle assist(Bundle in) {
        SharedPreferences store = prefs("dzsc_assist");
        String identity = in.getString("identity", "");
        Bundle out = new Bundle();
        try {
            JSONObject saved = new JSONObject(store.getString(identity, "{}"));
            boolean write = false;
            if (in.containsKey("task") && in.containsKey("enabled")) { saved.put(in.getString("task"), in.getBoolean("enabled")); write = true; }
            for (String config : CONFIGS)
                if (in.containsKey(config)) { saved.put(config, new JSONObject(in.getString(config))); write = true; }
            if (write) out.putBoolean("saved", !identity.isEmpty() && store.edit().putString(identity, saved.toString()).commit());
            for (java.util.Iterator<String> names = saved.keys(); names.hasNext(); ) {
                String name = names.next();
                Object value = saved.get(name);
                if (value instanceof Boolean) out.putBoolean(name, (Boolean) value);
                else out.putString(name, value.toString());
            }
        } catch (Exception e) {
            out.putBoolean("saved", false);
        }
        return out;
    }

    /**
     * The identity's challenge budget, {"day":…,"used":{key:count}}. An "use" op counts one use of
     * the key on that day, starting a new count on a new day; the answer then adds "saved".
     */
    private Bundle budget(Bundle in) {
        SharedPreferences store = prefs("dzsc_budget");
        String identity = in.getString("identity", "");
        Bundle out = new Bundle();
        try {
            JSONObject budget = new JSONObject(store.getString(identity, "{}"));
            if (in.containsKey("op")) {
                long day = in.getLong("day");
                if (budget.optLong("day", -1) != day) budget = new JSONObject().put("day", day).put("used", new JSONObject());
                JSONObject used = budget.getJSONObject("used");
                String key = in.getString("key", "");
                if ("use".equals(in.getString("op"))) used.put(key, used.optInt(key) + 1);
                else used.remove(key);
                boolean saved = store.edit().putString(identity, budget.toString()).commit();
                out.putString("budget", new JSONObject(budget.toString()).put("saved", saved).toString());
            } else out.putString("budget", budget.toString());
        } catch (Exception e) {
            out.putString("budget", "{\"saved\":false}");
        }
        return out;
    }

    private SharedPreferences prefs(String name) {
        return getContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
