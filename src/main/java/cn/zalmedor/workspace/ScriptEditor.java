/*
 * Shows a modal dialog for editing a script, with paste, file import, clear and an enable switch,
 * and hands the result to a caller-supplied Callback on save or run. The static show builds the
 * dialog and records its editor in the static active slot. The hosting activity must forward
 * onActivityResult to handleActivityResult so that a picked file reaches that editor. Button
 * handlers are attached in the show listener so a click can leave the dialog open when save
 * rejects the input. The activity is held weakly, and most helpers return early once it is gone.
 */
package cn.zalmedor.workspace;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;

final class ScriptEditor {
    interface Callback {
        void onSave(String code, boolean enabled);
        void onRun(String code, boolean enabled);
    }

    private final WeakReference<Activity> activityRef;
    private final AlertDialog dialog;
    private final Callback callback;
    private final EditText input;
    private final Switch toggle;
    private final TextView status;

    /**
     * Request code for the document picker; handleActivityResult acts only on results carrying
     * this code.
     */
    static final int REQ_IMPORT = 23585;
    /**
     * Editor of the dialog opened most recently, so a picker result arriving through the activity
     * can be routed back to it.
     */
    private static ScriptEditor active;

    private ScriptEditor(Activity activity, AlertDialog dialog, View root, String code,
            boolean enabled, Callback callback) {
        activityRef = new WeakReference<>(activity);
        this.dialog = dialog;
        this.callback = callback;
        input = root.findViewById(R.id.script_input);
        toggle = root.findViewById(R.id.script_enabled);
        status = root.findViewById(R.id.script_status);
        input.setText(code == null ? "" : code);
        input.setSelection(0);
        // The switch starts on whenever there is no script yet, whatever enabled says: code "  "
        // with enabled false shows it checked, while "x" with enabled false shows it unchecked.
        toggle.setChecked(code == null || code.trim().isEmpty() || enabled);
        updateStatus();
        // The status label is refreshed on every text edit and every switch change, so its state
        // and size stay current.
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateStatus();
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        toggle.setOnCheckedChangeListener((b, checked) -> updateStatus());
        root.findViewById(R.id.script_paste).setOnClickListener(v -> paste());
        root.findViewById(R.id.script_import).setOnClickListener(v -> importFile());
        root.findViewById(R.id.script_clear).setOnClickListener(v -> input.setText(""));
    }

    static void show(Activity activity, String title, String code, boolean enabled,
            boolean canSaveAndRun, Callback callback) {
        View root = activity.getLayoutInflater().inflate(R.layout.dialog_script, null);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(root)
                .setPositiveButton(R.string.save, null)
                .setNegativeButton(R.string.cancel, null)
                .setNeutralButton(R.string.script_run_now, null)
                .create();
        ScriptEditor editor = new ScriptEditor(activity, dialog, root, code, enabled, callback);
        active = editor;
        // Dialog buttons exist only after show, so window styling, input sizing and click wiring
        // all happen here.
        dialog.setOnShowListener(d -> {
            style(dialog, activity);
            editor.resizeInput();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                if (editor.save(false)) dialog.dismiss();
            });
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v -> dialog.dismiss());
            // When running is not allowed, the neutral button is removed from the layout instead
            // of being disabled.
            if (canSaveAndRun) {
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
                    if (editor.save(true)) dialog.dismiss();
                });
            } else {
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setVisibility(View.GONE);
            }
        });
        dialog.setOnDismissListener(d -> {
            // The identity check stops this dialog's dismissal from clearing a newer editor that
            // was opened later.
            if (active == editor) active = null;
        });
        dialog.show();
    }

    /**
     * Returns false for other request codes or when no editor is open, so the activity can handle
     * the result itself. Otherwise it consumes the result, even a cancelled one.
     */
    static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        ScriptEditor editor = active;
        if (editor == null || requestCode != REQ_IMPORT) return false;
        editor.loadFrom(resultCode, data);
        return true;
    }

    /**
     * Returns whether the dialog may close. Only running an empty or whitespace-only script is
     * refused; saving empty code still reaches onSave.
     */
    private boolean save(boolean run) {
        String code = input.getText().toString();
        boolean enabled = toggle.isChecked();
        if (run && code.trim().isEmpty()) {
            Ui.toast(activity(), "脚本内容为空");
            return false;
        }
        if (run) callback.onRun(code, enabled);
        else callback.onSave(code, enabled);
        return true;
    }

    private void paste() {
        Activity activity = activity();
        if (activity == null) return;
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(
                Context.CLIPBOARD_SERVICE);
        if (clipboard == null || !clipboard.hasPrimaryClip()) {
            Ui.toast(activity, "剪贴板是空的");
            return;
        }
        ClipData clip = clipboard.getPrimaryClip();
        CharSequence text = clip == null || clip.getItemCount() == 0
                ? null : clip.getItemAt(0).coerceToText(activity);
        if (text == null || text.length() == 0) {
            Ui.toast(activity, "剪贴板是空的");
            return;
        }
        // Clipboard text over 2,097,152 characters (2 * 1024 * 1024) is rejected. This limit
        // counts chars, while file import counts bytes.
        if (text.length() > 2 * 1024 * 1024) {
            Ui.toast(activity, "脚本太大（上限 2 MB）");
            return;
        }
        input.setText(text);
        Ui.toast(activity, "已粘贴 " + ScriptStore.sizeText(text.length()));
    }

    private void importFile() {
        Activity activity = activity();
        if (activity == null) return;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        try {
            activity.startActivityForResult(intent, REQ_IMPORT);
        } catch (ActivityNotFoundException e) {
            Ui.toast(activity, "没有可用的文件选择器");
        }
    }

    private void loadFrom(int resultCode, Intent data) {
        Activity activity = activity();
        // Cancelled picks and results with no URI are ignored without a message.
        if (activity == null || resultCode != Activity.RESULT_OK || data == null
                || data.getData() == null) return;
        Uri uri = data.getData();
        String text = readText(uri);
        // readText returns null both for read errors and for oversize files, so one message covers
        // both cases.
        if (text == null) {
            Ui.toast(activity, "读取文件失败或文件超过 2 MB");
            return;
        }
        input.setText(text);
        input.setSelection(0);
        Ui.toast(activity, "已导入 " + queryName(uri)
                + " · " + ScriptStore.sizeText(text.length()));
    }

    private String readText(Uri uri) {
        Activity activity = activity();
        if (activity == null) return null;
        // Reads in 8 KiB chunks and stops as soon as the running total passes 2,097,152 bytes, so
        // an oversized file is never fully buffered.
        try (InputStream stream = activity.getContentResolver().openInputStream(uri)) {
            if (stream == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int total = 0;
            int read;
            while ((read = stream.read(buffer)) != -1) {
                total += read;
                if (total > 2 * 1024 * 1024) return null;
                out.write(buffer, 0, read);
            }
            String text = new String(out.toByteArray(), StandardCharsets.UTF_8);
            // A leading UTF-8 byte order mark decodes to U+FEFF and is stripped so that it does
            // not enter the script.
            return text.startsWith("\uFEFF") ? text.substring(1) : text;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Falls back to a generic label when the provider returns no cursor, no display-name column or
     * an empty name, or when the query throws.
     */
    private String queryName(Uri uri) {
        Activity activity = activity();
        if (activity == null) return "脚本文件";
        try (Cursor cursor = activity.getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) {
                    String name = cursor.getString(index);
                    if (name != null && !name.isEmpty()) return name;
                }
            }
        } catch (Exception ignored) {
        }
        return "脚本文件";
    }

    private void updateStatus() {
        int length = input.getText().length();
        // Empty input reads as not filled regardless of the switch; otherwise the switch decides
        // between enabled and off.
        String state = length == 0 ? "未填写" : toggle.isChecked() ? "已启用" : "已关闭";
        status.setText(state + " · " + ScriptStore.sizeText(length));
    }

    private void resizeInput() {
        Activity activity = activity();
        if (activity == null) return;
        int screen = activity.getResources().getDisplayMetrics().heightPixels;
        // Uses 36% of the screen height, kept between the 120 dp and 240 dp values. For example, a
        // 1000 px screen gives 360 px, which is used only if it lies between those two bounds.
        int height = Math.max(Ui.dp(activity, 120),
                Math.min(Ui.dp(activity, 240), (int) (screen * 0.36f)));
        input.getLayoutParams().height = height;
        input.requestLayout();
    }

    private Activity activity() {
        return activityRef.get();
    }

    private static void style(AlertDialog dialog, Activity activity) {
        Window window = dialog.getWindow();
        if (window == null) return;
        window.setBackgroundDrawableResource(R.drawable.bg_dialog);
        // The dialog window takes 92% of the screen width, with height wrapping its content.
        int width = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.92f);
        window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
    }
}
