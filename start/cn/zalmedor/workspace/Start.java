/*
 * Starts the app on its host here, Robolectric, and drives it as a person would. The steps come
 * from the file named by -Dsteps (one per line; # starts a comment):
 *   tap X          clicks the view whose id name or text is X, in the open dialog first
 *   hold X         long-clicks it
 *   type X text    writes text into the field whose id name is X
 *   button B       presses the open dialog's positive, negative or neutral button
 *   back           presses back
 *   wait N         lets background work run for N seconds
 *   print          prints the screen: the top activity, its open dialog and the last toast
 *   launch NAME    starts a launcher activity, such as DzscHomeActivity, as its icon would
 * Activities and services that the app starts are started in turn; the screen is printed at the
 * end. Without steps it prints the home screen. The service nodes and the AndroidKeyStore are the
 * stand-ins under stubs/.
 */
package cn.zalmedor.workspace;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.AndroidKeyStoreStandIn;
import standin.ServiceNodeStandIn;

import static org.robolectric.Shadows.shadowOf;

public final class Start {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Session.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static final class Session {
        private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
        private final List<Service> services = new ArrayList<>();

        @Test
        public void run() throws Exception {
            AndroidKeyStoreStandIn.install();
            ServiceNodeStandIn.start();
            String file = System.getProperty("steps", "");
            List<String> steps = file.isEmpty() ? Collections.emptyList() : Files.readAllLines(Paths.get(file));
            stack.push(Robolectric.buildActivity(MainActivity.class).setup());
            settle();
            for (String line : steps) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                step(line);
                settle();
            }
            print();
        }

        private void step(String line) throws Exception {
            String[] part = line.split("\\s+", 3);
            String arg = line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "";
            switch (part[0]) {
                case "tap": find(arg).performClick(); break;
                case "hold": find(arg).performLongClick(); break;
                case "type": ((EditText) find(part[1])).setText(part.length > 2 ? part[2] : ""); break;
                case "button":
                    AlertDialog dialog = (AlertDialog) openDialog();
                    if (dialog == null) throw new IllegalStateException("no dialog is open");
                    dialog.getButton(arg.equals("positive") ? AlertDialog.BUTTON_POSITIVE
                            : arg.equals("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL).performClick();
                    break;
                case "back":
                    Dialog open = openDialog();
                    if (open != null) open.onBackPressed(); else stack.peek().get().onBackPressed();
                    break;
                case "wait":
                    long until = System.currentTimeMillis() + (long) (Double.parseDouble(arg) * 1000);
                    while (System.currentTimeMillis() < until) {
                        Thread.sleep(50);
                        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
                        settle();
                    }
                    break;
                case "print": print(); break;
                case "launch":
                    stack.peek().pause().stop();
                    stack.push(Robolectric.buildActivity(Class.forName("cn.zalmedor.workspace." + arg).asSubclass(Activity.class)).setup());
                    break;
                default: throw new IllegalArgumentException("unknown step: " + line);
            }
        }

        /** Runs pending main-thread work and follows the activities and services started. */
        private void settle() throws Exception {
            ShadowLooper.idleMainLooper();
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                Class<? extends Service> type = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
                services.add(Robolectric.buildService(type, next).create().startCommand(0, services.size() + 1).get());
            }
            for (Activity top = stack.peek().get(); (next = shadowOf(top).getNextStartedActivity()) != null
                    || (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; top = stack.peek().get()) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                if (type == top.getClass()) { stack.peek().newIntent(next); continue; }
                stack.peek().pause().stop();
                stack.push(Robolectric.buildActivity(type, next).setup());
                System.out.println("= opened " + type.getSimpleName());
            }
            while (stack.size() > 1 && stack.peek().get().isFinishing()) {
                stack.pop().pause().stop().destroy();
                stack.peek().restart().start().resume();
            }
            ShadowLooper.idleMainLooper();
        }

        private Dialog openDialog() {
            Dialog latest = ShadowDialog.getLatestDialog();
            return latest != null && latest.isShowing() ? latest : null;
        }

        private View find(String name) {
            Dialog dialog = openDialog();
            View found = dialog == null ? null : find(dialog.getWindow().getDecorView(), name);
            if (found == null) found = find(stack.peek().get().getWindow().getDecorView(), name);
            if (found == null) throw new IllegalArgumentException("nothing on screen is called " + name);
            return found;
        }

        private View find(View view, String name) {
            if (view.getVisibility() != View.VISIBLE) return null;
            if (name.equals(idName(view)) || (view instanceof TextView && name.equals(((TextView) view).getText().toString()))) {
                // A label inside a clickable row stands for the row.
                View target = view;
                while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
                return target.isClickable() ? target : view;
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    View found = find(group.getChildAt(i), name);
                    if (found != null) return found;
                }
            }
            return null;
        }

        private static String idName(View view) {
            if (view.getId() == View.NO_ID) return "";
            try {
                return view.getResources().getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException e) {
                return "";
            }
        }

        private void print() {
            System.out.println("== " + stack.peek().get().getClass().getSimpleName());
            print(stack.peek().get().getWindow().getDecorView(), "  ");
            Dialog dialog = openDialog();
            if (dialog != null) {
                System.out.println("== dialog");
                print(dialog.getWindow().getDecorView(), "  ");
            }
            String toast = ShadowToast.getTextOfLatestToast();
            if (toast != null) System.out.println("== toast: " + toast);
        }

        private void print(View view, String indent) {
            if (view.getVisibility() != View.VISIBLE) return;
            String id = idName(view);
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                String shown = text.getText().toString();
                if (shown.isEmpty() && text.getHint() != null) shown = "(" + text.getHint() + ")";
                if (view instanceof CompoundButton) shown += ((CompoundButton) view).isChecked() ? " [on]" : " [off]";
                if (!shown.isEmpty() || !id.isEmpty()) System.out.println(indent + (id.isEmpty() ? "" : "#" + id + " ") + shown);
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent);
            }
        }
    }
}
