/*
 * The home screen: six account slots, adding an account by name and URL or by CDK, editing and
 * deleting one, and opening a slot after the script update check and admission.
 */
package cn.zalmedor.workspace;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.UUID;

public class MainActivity extends Activity {
    private AccountStore store;
    private LinearLayout list;
    private TextView updateStatus;

    /** Upper-cased, without spaces; null unless 8 to 64 letters, digits or dashes. */
    static String normalizeCdk(String value) {
        String cdk = value == null ? "" : value.replaceAll("\\s", "").toUpperCase(Locale.ROOT);
        return cdk.matches("[A-Z0-9-]{8,64}") ? cdk : null;
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        store = new AccountStore(this);
        setContentView(R.layout.activity_main);
        list = findViewById(R.id.list);
        updateStatus = findViewById(R.id.script_update_status);
        findViewById(R.id.btn_add).setOnClickListener(v -> editUrl(free(), null));
        findViewById(R.id.btn_cdk).setOnClickListener(v -> {
            int slot = free();
            if (slot < 0) Ui.toast(this, getString(R.string.cdk_slots_full));
            else DzscHomeActivity.edit(this, store, slot, this::render);
        });
        findViewById(R.id.btn_workbench).setOnClickListener(v -> startActivity(new Intent(this, WorkbenchActivity.class)));
        render();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        int slot = intent.getIntExtra("open_cdk_slot", -1);
        if (slot >= 0 && store.get(slot) != null) open(store.get(slot), intent.getBooleanExtra("restart_game", false));
    }

    private int free() {
        Account[] accounts = store.load();
        for (int i = 0; i < accounts.length; i++) if (accounts[i] == null) return i;
        return -1;
    }

    private void render() {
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
            action.setOnClickListener(v -> open(account, false));
            row.setOnClickListener(v -> { if (account.isCdk()) DzscHomeActivity.edit(this, store, account.slot, this::render); else editUrl(account.slot, account); });
            row.setOnLongClickListener(v -> {
                new AlertDialog.Builder(this).setTitle(R.string.delete_title).setMessage(R.string.delete_message)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(R.string.delete, (d, w) -> {
                            Account[] all = store.load(); all[account.slot] = null; store.save(all); render();
                        }).show();
                return true;
            });
            list.addView(row);
        }
    }

    private void editUrl(int slot, Account old) {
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
                    all[slot] = new Account(old == null ? UUID.randomUUID().toString() : old.id, n, u, "", slot);
                    store.save(all); render();
                }).show();
    }

    /** The script update check, the admission, then the slot activity; each refusal is shown. */
    private void open(Account account, boolean restart) {
        ScriptUpdates.begin(this, account.isCdk() ? account.cdk : ScriptUpdates.firstCdk(this), s -> {
            updateStatus.setText(s.getString("message", ""));
            if (s.getBoolean("busy")) return;
            if (!s.getBoolean("ready")) return;
            String hash = s.getString("hash", "");
            ScriptUpdates.admit(this, hash, account.id, admitted -> {
                if (admitted == null) { updateStatus.setText("脚本校验未通过"); return; }
                startActivity(new Intent(this, SlotActivities.forSlot(account.slot))
                        .putExtra("account_id", account.id).putExtra("account_name", account.name)
                        .putExtra("account_url", account.url).putExtra("cdk_login", account.isCdk())
                        .putExtra("script_ready_hash", hash).putExtra("restart_game", restart));
            });
        });
    }
}
