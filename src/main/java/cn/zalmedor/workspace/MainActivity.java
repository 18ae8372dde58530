/*
 * The home screen: six account slots, adding an account by name and URL or by CDK, editing,
 * deleting or clearing the login data of one, and opening a slot after the script update check,
 * the admission and, for a CDK account, the CDK login. Below the list: the global script,
 * keep-alive, the overlay ball and clearing the browser cache.
 */
package cn.zalmedor.workspace;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

/**
 * Only filled slots are listed; each row's button opens its account, a tap edits it, and a long
 * press offers edit, clear data or delete.
 */
public class MainActivity extends Activity {
    private AccountStore store;
    private LinearLayout list;
    private TextView updateStatus;
    private ProgressBar progress;

    /** Upper-cased, without spaces; null unless 8 to 64 letters, digits or dashes. */
    static String normalizeCdk(String value) {
        // Whitespace anywhere is removed and Locale.ROOT keeps upper-casing independent of the
        // device language: "ab cd-1234 ef" becomes ABCD-1234EF, 11 characters, accepted; "abc 12"
        // becomes ABC12, only 5, so null.
        String cdk = value == null ? "" : value.replaceAll("\\s", "").toUpperCase(Locale.ROOT);
        return cdk.matches("[A-Z0-9-]{8,64}") ? cdk : null;
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        store = new AccountStore(this);
        setContentView(R.layout.activity_main);
        list = findViewById(R.id.list);
        updateStatus = findViewById(R.id.script_update_status);
        progress = findViewById(R.id.script_update_progress);
        // free gives -1 when all six slots are taken, and editUrl answers that with the slots-full
        // toast.
        findViewById(R.id.btn_add).setOnClickListener(v -> editUrl(free(), null));
        findViewById(R.id.btn_cdk).setOnClickListener(v -> {
            int slot = free();
            if (slot < 0) Ui.toast(this, getString(R.string.cdk_slots_full));
            else DzscHomeActivity.edit(this, store, slot, this::render);
        });
        findViewById(R.id.btn_workbench).setOnClickListener(v -> startActivity(new Intent(this, WorkbenchActivity.class)));
        findViewById(R.id.row_global_script).setOnClickListener(v -> {
            // The global script is read afresh on each tap, so the editor starts from the stored
            // code and flag.
            ScriptStore.ScriptData global = new ScriptStore(this).global();
            ScriptEditor.show(this, getString(R.string.global_script), global.code, global.enabled, false, new ScriptEditor.Callback() {
                @Override public void onSave(String code, boolean enabled) {
                    if (!new ScriptStore(MainActivity.this).saveGlobal(code, enabled)) Ui.toast(MainActivity.this, "脚本保存失败");
                    // The list is rendered again even after a failed save, so the status line
                    // shows what is actually stored.
                    render();
                }
                // Run is handled exactly as a save.
                @Override public void onRun(String code, boolean enabled) { onSave(code, enabled); }
            });
        });
        Switch keepAlive = findViewById(R.id.switch_keep_alive);
        // The keep-alive setting is read through a settings request to WorkbenchSessions with null
        // arguments, and reads as on when the answer lacks the key.
        keepAlive.setChecked(WorkbenchSessions.request(this, "settings", null).getBoolean("keep_alive", true));
        keepAlive.setOnCheckedChangeListener((v, on) -> {
            Bundle args = new Bundle();
            args.putBoolean("keep_alive", on);
            // The same request with arguments stores the new value; setPackage limits the
            // broadcast to this app.
            WorkbenchSessions.request(this, "settings", args);
            sendBroadcast(new Intent("cn.zalmedor.workspace.KEEP_ALIVE_CHANGED").putExtra("enabled", on).setPackage(getPackageName()));
        });
        Switch overlay = findViewById(R.id.switch_overlay);
        // Shares the overlay_enabled flag with the Dzsc home screen's switch.
        overlay.setChecked(store.prefs().getBoolean("overlay_enabled", false));
        overlay.setOnCheckedChangeListener((v, on) -> {
            store.prefs().edit().putBoolean("overlay_enabled", on).apply();
            Intent service = new Intent(this, OverlayService.class);
            if (on) startService(service); else stopService(service);
        });
        findViewById(R.id.btn_clear_browser_cache).setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle(R.string.clear_browser_cache).setMessage(R.string.clear_browser_cache_message)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    // The WebView cache is cleared first, disk files included; the toast then
                    // reports only whether every entry under the app's cache directory could be
                    // deleted.
                    new WebView(this).clearCache(true);
                    Ui.toast(this, delete(getCacheDir()) ? "浏览器缓存已清理" : getString(R.string.clear_browser_cache_failed));
                }).show());
    }

    /** Accounts added or opened elsewhere (the workbench, a slot page) show on return. */
    @Override protected void onResume() {
        super.onResume();
        render();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // ScriptEditor sees the result first; only a result it does not handle reaches the default
        // handling.
        if (!ScriptEditor.handleActivityResult(requestCode, resultCode, data)) super.onActivityResult(requestCode, resultCode, data);
    }

    /** Deletes what the directory holds, keeping the directory itself. */
    private static boolean delete(File dir) {
        boolean ok = true;
        File[] children = dir.listFiles();
        // A child's own contents go first, then the child itself; the non-short-circuit & makes
        // every entry be attempted even after one fails, and any failure makes the result false. A
        // plain file has no listing, so only its delete runs.
        if (children != null) for (File child : children) ok &= delete(child) & child.delete();
        return ok;
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An open_cdk_slot extra opens that slot at once, passing restart_game through; a negative
        // or empty slot is ignored.
        int slot = intent.getIntExtra("open_cdk_slot", -1);
        if (slot >= 0 && store.get(slot) != null) open(store.get(slot), intent.getBooleanExtra("restart_game", false));
    }

    private int free() {
        Account[] accounts = store.load();
        // The lowest empty slot index, or -1 when all six are filled.
        for (int i = 0; i < accounts.length; i++) if (accounts[i] == null) return i;
        return -1;
    }

    private void render() {
        // The status line shows not set for blank code, otherwise the enabled state and the script
        // size.
        ScriptStore.ScriptData global = new ScriptStore(this).global();
        ((TextView) findViewById(R.id.global_script_status)).setText(global.code.trim().isEmpty()
                ? getString(R.string.script_not_set) : (global.enabled ? "已启用 " : "已停用 ") + ScriptStore.sizeText(global.code.length()));
        list.removeAllViews();
        Account[] accounts = store.load();
        for (Account account : accounts) {
            if (account == null) continue;
            View row = getLayoutInflater().inflate(R.layout.item_account, list, false);
            ((TextView) row.findViewById(R.id.badge)).setText(String.valueOf(account.slot + 1));
            ((TextView) row.findViewById(R.id.name)).setText(account.name);
            ((TextView) row.findViewById(R.id.note)).setText(account.isCdk() ? "CDK " + account.cdk : account.url);
            ((TextView) row.findViewById(R.id.status)).setText(AccountStore.isSlotRunning(this, account.slot) ? "运行中" : "");
            Button action = row.findViewById(R.id.action);
            // The action button opens the account without restarting the game.
            action.setOnClickListener(v -> open(account, false));
            // CDK accounts edit through the Dzsc CDK dialog, others through the name and URL
            // dialog.
            Runnable edit = () -> { if (account.isCdk()) DzscHomeActivity.edit(this, store, account.slot, this::render); else editUrl(account.slot, account); };
            row.setOnClickListener(v -> edit.run());
            row.setOnLongClickListener(v -> {
                new AlertDialog.Builder(this).setTitle(account.name).setItems(new CharSequence[]{
                        getString(R.string.edit), getString(R.string.clear_data), getString(R.string.delete)}, (menu, which) -> {
                    // Menu positions: 0 edits; 1 asks, then starts the slot activity with
                    // clear_data set and leaves the clearing to it; 2 asks, then empties the slot.
                    if (which == 0) edit.run();
                    else if (which == 1) new AlertDialog.Builder(this).setTitle(R.string.clear_data).setMessage(R.string.clear_data_message)
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(android.R.string.ok, (d, w) -> startActivity(slotIntent(account).putExtra("clear_data", true))).show();
                    else new AlertDialog.Builder(this).setTitle(R.string.delete_title).setMessage(R.string.delete_message)
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(R.string.delete, (d, w) -> {
                                // Slots are reloaded before the entry is nulled, so only this slot
                                // is emptied and the rest are saved as stored.
                                Account[] all = store.load(); all[account.slot] = null; store.save(all); render();
                            }).show();
                }).show();
                // Returning true consumes the long press.
                return true;
            });
            list.addView(row);
        }
    }

    private void editUrl(int slot, Account old) {
        // A slot of -1 means free found no empty slot.
        if (slot < 0) { Ui.toast(this, getString(R.string.cdk_slots_full)); return; }
        View root = getLayoutInflater().inflate(R.layout.dialog_edit, null);
        EditText name = root.findViewById(R.id.input_name), url = root.findViewById(R.id.input_url);
        if (old != null) { name.setText(old.name); url.setText(old.url); }
        new AlertDialog.Builder(this).setTitle(R.string.add_account).setView(root)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    String n = name.getText().toString().trim(), u = url.getText().toString().trim();
                    if (n.isEmpty() || !(u.startsWith("http://") || u.startsWith("https://"))) { Ui.toast(this, "名称或网址无效"); return; }
                    Account[] all = store.load();
                    // Editing keeps the old id, while a new entry gets a random UUID; cdk is
                    // empty, so isCdk is false.
                    all[slot] = new Account(old == null ? UUID.randomUUID().toString() : old.id, n, u, "", slot);
                    store.save(all); render();
                }).show();
    }

    /** The slot activity of the account, with the account's extras. */
    private Intent slotIntent(Account account) {
        // The activity class comes from SlotActivities.forSlot; cdk_login carries whether the
        // account uses a CDK.
        return new Intent(this, SlotActivities.forSlot(account.slot))
                .putExtra("account_id", account.id).putExtra("account_name", account.name)
                .putExtra("account_url", account.url).putExtra("cdk_login", account.isCdk());
    }

    /** The script update check, the admission, then the slot activity; each refusal is shown. */
    private void open(Account account, boolean restart) {
        findViewById(R.id.script_update_box).setVisibility(View.VISIBLE);
        // A URL account runs the update check with ScriptUpdates.firstCdk's answer in place of a
        // CDK of its own.
        ScriptUpdates.begin(this, account.isCdk() ? account.cdk : ScriptUpdates.firstCdk(this), s -> {
            updateStatus.setText(s.getString("message", ""));
            // The listener runs on each status update; a negative progress is shown as 0.
            progress.setProgress(Math.max(0, s.getInt("progress")));
            // Nothing proceeds while busy, and a finished check that is not ready stops here with
            // its message left on screen.
            if (s.getBoolean("busy")) return;
            if (!s.getBoolean("ready")) return;
            String hash = s.getString("hash", "");
            // The hash from the finished check is offered for admission for this account; a null
            // answer is a refusal.
            ScriptUpdates.admit(this, hash, account.id, admitted -> {
                if (admitted == null) { updateStatus.setText("脚本校验未通过"); return; }
                // The hash travels as the ScriptUpdates.TOKEN extra; a URL account starts straight
                // away with its stored address.
                Intent slot = slotIntent(account).putExtra(ScriptUpdates.TOKEN, hash).putExtra("restart_game", restart);
                if (!account.isCdk()) { startActivity(slot); return; }
                updateStatus.setText(R.string.cdk_login_running);
                // The login does blocking network I/O, so it runs on a new thread and returns to
                // the UI thread to start the activity or show the error.
                new Thread(() -> {
                    try {
                        JSONObject login = new CdkLoginClient.Call().execute(account.cdk);
                        // The address from the login replaces the account's stored URL, together
                        // with its server, role id and expiry.
                        slot.putExtra("account_url", login.getString("url")).putExtra("cdk_server", login.optString("server"))
                                .putExtra("cdk_role", login.optString("role_id")).putExtra("cdk_expire", login.optLong("expire"));
                        runOnUiThread(() -> startActivity(slot));
                    } catch (Exception e) {
                        // A LoginException shows the server's refusal text; any other failure
                        // shows a generic network message.
                        String error = getString(R.string.cdk_login_failed) + "：" + (e instanceof CdkLoginClient.LoginException
                                ? e.getMessage() : "网络连接失败，请稍后重试");
                        runOnUiThread(() -> updateStatus.setText(error));
                    }
                }).start();
            });
        });
    }
}
