/*
 * The Dzsc home screen: lists the six account slots, adds or edits a CDK account in a slot through
 * edit, opens a slot in DzscWorkbenchActivity, and switches the Dzsc floating ball. The extras it
 * is sent back with (open_slot, focus_slot, workbench_action) are handed on to the workbench.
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
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.UUID;

/**
 * Slot rows are rebuilt from AccountStore on every resume, so edits made in the workbench or here
 * show when the screen returns.
 */
public class DzscHomeActivity extends Activity {
    private AccountStore store;
    private LinearLayout list;

    /** The same CDK rule as the main home screen; null when the CDK is refused. */
    static String normalizeCdk(String value) {
        return MainActivity.normalizeCdk(value);
    }

    /**
     * Asks for a name and a CDK for slot and saves them there, keeping the slot's account id; an
     * invalid CDK is refused with a toast and nothing is saved. done runs after a save.
     */
    static void edit(Activity activity, AccountStore store, int slot, Runnable done) {
        // Inflated without a parent because the dialog supplies the view's container.
        View root = activity.getLayoutInflater().inflate(R.layout.dialog_cdk, null);
        EditText name = root.findViewById(R.id.input_name), code = root.findViewById(R.id.input_cdk);
        // The slot is read when the dialog opens: its account prefills both fields and lends its
        // id to the saved entry, so an edit keeps the id and only an empty slot gets a new UUID.
        Account old = store.get(slot);
        if (old != null) { name.setText(old.name); code.setText(old.cdk); }
        new AlertDialog.Builder(activity).setTitle(R.string.cdk_login).setView(root)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    // Spaces are stripped and letters upper-cased, so " ab12 cd34 " becomes
                    // AB12CD34; anything outside 8 to 64 letters, digits or dashes gives null.
                    String cdk = normalizeCdk(code.getText().toString());
                    if (cdk == null) { Ui.toast(activity, activity.getString(R.string.cdk_account_invalid)); return; }
                    String label = name.getText().toString().trim();
                    // All slots are reloaded at OK time, so only this slot is replaced and the
                    // other five are saved as currently stored.
                    Account[] accounts = store.load();
                    // url stays empty and cdk is set, so isCdk is true; a blank name in slot index
                    // 2 becomes CDK 3.
                    accounts[slot] = new Account(old == null ? UUID.randomUUID().toString() : old.id,
                            label.isEmpty() ? "CDK " + (slot + 1) : label, "", cdk, slot);
                    store.save(accounts);
                    done.run();
                }).show();
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        store = new AccountStore(this);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundResource(R.drawable.bg_app);
        TextView title = new TextView(this);
        title.setText("斗战沙场");
        title.setTextSize(20);
        page.addView(title);
        list = new LinearLayout(this);
        list.setId(R.id.list);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        page.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        Button workbench = new Button(this);
        workbench.setId(R.id.btn_workbench);
        workbench.setText("工作台");
        workbench.setOnClickListener(v -> startActivity(new Intent(this, DzscWorkbenchActivity.class)));
        page.addView(workbench);
        Switch overlay = new Switch(this);
        overlay.setId(R.id.switch_overlay);
        overlay.setText(R.string.overlay_label);
        // overlay_enabled is the same key MainActivity's switch uses in the same preferences file,
        // though each switch starts or stops its own service.
        overlay.setChecked(store.prefs().getBoolean("overlay_enabled", false));
        overlay.setOnCheckedChangeListener((v, on) -> {
            store.prefs().edit().putBoolean("overlay_enabled", on).apply();
            Intent service = new Intent(this, DzscOverlayService.class);
            if (on) startService(service); else stopService(service);
        });
        page.addView(overlay);
        setContentView(page);
        // The launch intent may already carry a slot or action to pass on.
        forward(getIntent());
    }

    @Override protected void onResume() {
        super.onResume();
        render();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent returning the newest intent for later reads of its extras.
        setIntent(intent);
        forward(intent);
    }

    /** A slot to open or focus, or a workbench action, goes on to the workbench. */
    private void forward(Intent intent) {
        // Only an intent with open_slot, focus_slot or the workbench action is passed on; a plain
        // launch stays here.
        if (intent == null || (!intent.hasExtra("open_slot") && !intent.hasExtra("focus_slot")
                && !intent.hasExtra(DzscWorkbenchActivity.EXTRA_ACTION))) return;
        // REORDER_TO_FRONT brings a running workbench forward rather than stacking a new one, and
        // every extra is copied across.
        Intent next = new Intent(this, DzscWorkbenchActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (intent.getExtras() != null) next.putExtras(intent.getExtras());
        startActivity(next);
    }

    private void render() {
        list.removeAllViews();
        Account[] accounts = store.load();
        for (int slot = 0; slot < accounts.length; slot++) {
            // An effectively final copy of the loop index for the click lambdas.
            int index = slot;
            Account account = accounts[slot];
            View row = getLayoutInflater().inflate(R.layout.item_account, list, false);
            ((TextView) row.findViewById(R.id.badge)).setText(String.valueOf(slot + 1));
            ((TextView) row.findViewById(R.id.name)).setText(account == null ? getString(R.string.add_account) : account.name);
            ((TextView) row.findViewById(R.id.note)).setText(account == null ? "" : "CDK " + account.cdk);
            ((TextView) row.findViewById(R.id.status)).setText(WorkbenchSessions.active(this, slot) ? "运行中" : "");
            Button action = row.findViewById(R.id.action);
            action.setText(account == null ? "添加" : "打开");
            action.setOnClickListener(v -> {
                // The slot is read again at click time, so a slot emptied since render opens the
                // editor instead of the workbench.
                if (store.get(index) == null) edit(this, store, index, this::render);
                else {
                    Intent intent = new Intent(this, DzscWorkbenchActivity.class).putExtra("focus_slot", index)
                            .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    // focus_slot is always sent; open_slot is added only when no session is
                    // active, so an active slot is brought forward rather than opened again.
                    if (!WorkbenchSessions.active(this, index)) intent.putExtra("open_slot", index);
                    startActivity(intent);
                }
            });
            // A long press edits the slot even when it already holds an account.
            row.setOnLongClickListener(v -> { edit(this, store, index, this::render); return true; });
            list.addView(row);
        }
    }
}
