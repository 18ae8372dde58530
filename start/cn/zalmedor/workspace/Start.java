/*
 * Starts the app on its host here, Robolectric, and drives it as a person would. The steps come
 * from the file named by -Dsteps (one per line; # starts a comment):
 *   tap X          clicks the view whose id name or text is X, in the open dialog first, then in
 *                  the activity's popups; "X #2" is the second such view
 *   hold X         long-clicks it
 *   type X text    writes text into the field whose id name or hint is X; "X" quotes a hint
 *                  with spaces
 *   button B       presses the open dialog's positive, negative or neutral button
 *   back           presses back
 *   wait N         lets background work run for N seconds
 *   print          prints the screen: the top activity, its open dialog and the last toast
 *   launch NAME    starts a launcher activity, such as DzscHomeActivity, as its icon would
 *   pick PATH      answers the last picker started for a result with that file, as choosing it
 *                  would
 *   copy TEXT      puts text on the clipboard, as copying it in another app would
 * Activities and services that the app starts are started in turn; the screen is printed at the
 * end. Without steps it prints the home screen. The service nodes and the AndroidKeyStore are the
 * stand-ins under stubs/.
 *
 * The start also does the part of the system that Robolectric leaves out: an intent for another
 * app is printed and left to the host; each attached, shown SurfaceView of the top activity gets
 * its surface (surfaceCreated, then surfaceChanged with its size) and a host token, and loses the
 * surface when its activity stops; bound services are the real ones, one instance per service
 * whether started, bound or both.
 */
package cn.zalmedor.workspace;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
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

    /** The window system's part of a SurfaceView: a host token of its own for each view. */
    @Implements(SurfaceView.class)
    public static class HostSurfaceView extends ShadowSurfaceView {
        private final IBinder token = new Binder();

        @Implementation
        protected IBinder getHostToken() {
            return token;
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = HostSurfaceView.class)
    public static final class Session {
        private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
        /** Services that were started and not bound, by component; bound ones are Robolectric's. */
        private final Map<ComponentName, Service> services = new HashMap<>();
        private final Set<ServiceConnection> binds = Collections.newSetFromMap(new IdentityHashMap<>());
        /** The SurfaceViews whose surface exists now. */
        private final Set<SurfaceView> surfaces = Collections.newSetFromMap(new IdentityHashMap<>());
        private Intent picker;
        private Activity pickerFor;
        private int startId;

        @Test
        public void run() throws Exception {
            String file = System.getProperty("steps", "");
            open(MainActivity.class);
            follow(file.isEmpty() ? Collections.emptyList() : Files.readAllLines(Paths.get(file)));
            print();
            close();
        }

        /** Installs the stand-ins and opens the first activity as its launcher icon would. */
        void open(Class<? extends Activity> first) throws Exception {
            AndroidKeyStoreStandIn.install();
            ServiceNodeStandIn.start();
            System.setProperty("robolectric.bindRealServices", "true");
            stack.push(Robolectric.buildActivity(first).setup());
            settle();
        }

        void follow(List<String> steps) throws Exception {
            for (String line : steps) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                step(line);
                settle();
            }
        }

        /**
         * Ends the session: every activity is destroyed, so their bound services are unbound and
         * destroyed and release what they host.
         */
        void close() {
            stop(stack.peek());
            while (!stack.isEmpty()) stack.pop().destroy();
            ShadowLooper.idleMainLooper();
        }

        Activity top() {
            return stack.peek().get();
        }

        private void step(String line) throws Exception {
            String[] part = line.split("\\s+", 3);
            String arg = line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "";
            switch (part[0]) {
                case "tap":
                    View view = find(arg);
                    if (!(view.getParent() instanceof AdapterView)) { view.performClick(); break; }
                    AdapterView<?> list = (AdapterView<?>) view.getParent();
                    int position = list.getPositionForView(view);
                    list.performItemClick(view, position, list.getItemIdAtPosition(position));
                    break;
                case "hold": find(arg).performLongClick(); break;
                case "type":
                    // A field named by its hint may be quoted, so that the hint can hold spaces.
                    int quote = arg.startsWith("\"") ? arg.indexOf('"', 1) : -1;
                    if (quote > 0) ((EditText) find(arg.substring(1, quote))).setText(arg.substring(quote + 1).trim());
                    else ((EditText) find(part[1])).setText(part.length > 2 ? part[2] : "");
                    break;
                case "button":
                    AlertDialog dialog = (AlertDialog) openDialog();
                    if (dialog == null) throw new IllegalStateException("no dialog is open");
                    dialog.getButton(arg.equals("positive") ? AlertDialog.BUTTON_POSITIVE
                            : arg.equals("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL).performClick();
                    break;
                case "back":
                    Dialog open = openDialog();
                    if (open != null) open.onBackPressed(); else top().onBackPressed();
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
                    stop(stack.peek());
                    Class<? extends Activity> launched = Class.forName("cn.zalmedor.workspace." + arg).asSubclass(Activity.class);
                    stack.push(Robolectric.buildActivity(launched).setup());
                    break;
                case "pick":
                    if (picker == null) throw new IllegalStateException("no picker is open");
                    Intent chosen = new Intent().setData(Uri.fromFile(new File(arg)));
                    shadowOf(pickerFor).receiveResult(picker, Activity.RESULT_OK, chosen);
                    picker = null;
                    break;
                case "copy":
                    ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE))
                            .setPrimaryClip(ClipData.newPlainText("", arg));
                    break;
                default: throw new IllegalArgumentException("unknown step: " + line);
            }
        }

        /**
         * Runs pending main-thread work and follows the activities and services started, then
         * gives the top activity's SurfaceViews their surfaces.
         */
        void settle() throws Exception {
            ShadowLooper.idleMainLooper();
            Map<?, ?> bound = (Map<?, ?>) field(field(shadowOf(((ActivityThread) RuntimeEnvironment.getActivityThread())
                    .getInstrumentation()), "realBoundServices"), "recordsByConnection");
            Map<ComponentName, Integer> newBinds = new HashMap<>();
            for (Map.Entry<?, ?> bind : bound.entrySet()) {
                if (!binds.add((ServiceConnection) bind.getKey())) continue;
                newBinds.merge((ComponentName) field(bind.getValue(), "component"), 1, Integer::sum);
            }
            Intent next;
            while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                ComponentName component = next.getComponent();
                // Robolectric lists a bind among the started services; it starts nothing.
                if (newBinds.getOrDefault(component, 0) > 0) { newBinds.merge(component, -1, Integer::sum); continue; }
                Service service = boundService(bound, component);
                if (service == null) service = services.get(component);
                if (service == null) {
                    Class<? extends Service> type = Class.forName(component.getClassName()).asSubclass(Service.class);
                    services.put(component, service = Robolectric.buildService(type, next).create().get());
                }
                service.onStartCommand(next, 0, ++startId);
            }
            for (ShadowActivity.IntentForResult started; (started = shadowOf(top()).getNextStartedActivityForResult()) != null; ) {
                next = started.intent;
                if (next.getComponent() == null) {
                    System.out.println("= for another app: " + next.getAction() + (next.getType() == null ? "" : " " + next.getType()));
                    if (started.requestCode >= 0) { picker = next; pickerFor = top(); }
                    continue;
                }
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                ActivityController<? extends Activity> existing = null;
                for (ActivityController<? extends Activity> controller : stack) {
                    if (controller.get().getClass() == type) { existing = controller; break; }
                }
                int front = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
                if (existing != null && existing != stack.peek() && (next.getFlags() & front) != 0) {
                    // The existing activity comes to the front; CLEAR_TOP finishes those above it.
                    stop(stack.peek());
                    if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                        while (stack.peek() != existing) stack.pop().destroy();
                    } else {
                        stack.remove(existing);
                        stack.push(existing);
                    }
                    existing.restart().start().newIntent(next).resume();
                    System.out.println("= back to " + type.getSimpleName());
                    continue;
                }
                if (existing == stack.peek()) { stack.peek().newIntent(next); continue; }
                stop(stack.peek());
                stack.push(Robolectric.buildActivity(type, next).setup());
                System.out.println("= opened " + type.getSimpleName());
            }
            while (stack.size() > 1 && top().isFinishing()) {
                ActivityController<? extends Activity> finished = stack.pop();
                stop(finished);
                finished.destroy();
                stack.peek().restart().start().resume();
            }
            ShadowLooper.idleMainLooper();
            // A new surface may start and bind services, which are followed in turn.
            if (surfaces()) settle();
        }

        /** Robolectric's real instance of a bound service, or null. */
        private static Service boundService(Map<?, ?> bound, ComponentName component) throws Exception {
            for (Object record : bound.values()) {
                if (component.equals(field(record, "component"))) return (Service) field(record, "service");
            }
            return null;
        }

        private static Object field(Object owner, String name) throws Exception {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        }

        /** Stops an activity; its SurfaceViews lose their surfaces, as its window hides. */
        private void stop(ActivityController<? extends Activity> controller) {
            controller.pause().stop();
            for (SurfaceView view : new ArrayList<>(surfaces)) if (view.getContext() == controller.get()) destroySurface(view);
        }

        /**
         * Each attached, shown SurfaceView of the top activity gets its surface, as the window
         * system would give it; one that was taken out of the window loses it.
         */
        private boolean surfaces() {
            List<SurfaceView> shown = new ArrayList<>();
            collect(top().getWindow().getDecorView(), shown);
            for (SurfaceView view : new ArrayList<>(surfaces)) if (!view.isAttachedToWindow()) destroySurface(view);
            boolean created = false;
            for (SurfaceView view : shown) {
                if (!surfaces.add(view)) continue;
                ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
                for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
                holder.emitSurfaceChanged(PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
                created = true;
            }
            return created;
        }

        private void destroySurface(SurfaceView view) {
            surfaces.remove(view);
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceDestroyed(holder);
        }

        private static void collect(View view, List<SurfaceView> found) {
            if (view.getVisibility() != View.VISIBLE || !view.isAttachedToWindow()) return;
            if (view instanceof SurfaceView) found.add((SurfaceView) view);
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), found);
            }
        }

        private Dialog openDialog() {
            Dialog latest = ShadowDialog.getLatestDialog();
            return latest != null && latest.isShowing() ? latest : null;
        }

        /** The view called name (with " #N", the Nth of them): in the open dialog, the activity's popups, then its window. */
        View find(String name) {
            int nth = 1;
            if (name.matches(".* #\\d+")) {
                nth = Integer.parseInt(name.substring(name.lastIndexOf(" #") + 2));
                name = name.substring(0, name.lastIndexOf(" #"));
            }
            List<View> found = new ArrayList<>();
            Dialog dialog = openDialog();
            if (dialog != null) find(dialog.getWindow().getDecorView(), name, found);
            String[] roots = WindowManagerGlobal.getInstance().getViewRootNames();
            for (int i = roots.length - 1; i >= 0 && found.isEmpty(); i--) {
                View root = WindowManagerGlobal.getInstance().getRootView(roots[i]);
                if (root.getContext() == top()) find(root, name, found);
            }
            if (found.isEmpty()) find(top().getWindow().getDecorView(), name, found);
            if (found.size() < nth) throw new IllegalArgumentException("nothing on screen is called " + name);
            return found.get(nth - 1);
        }

        private void find(View view, String name, List<View> found) {
            if (view.getVisibility() != View.VISIBLE) return;
            if (name.equals(idName(view)) || (view instanceof TextView && (name.equals(((TextView) view).getText().toString())
                    || TextUtils.equals(name, ((TextView) view).getHint())))) {
                // A label inside a clickable row stands for the row.
                View target = view;
                while (!target.isClickable() && target.getParent() instanceof View && !(target.getParent() instanceof AdapterView)) {
                    target = (View) target.getParent();
                }
                found.add(target.isClickable() ? target : view);
                return;
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) find(group.getChildAt(i), name, found);
            }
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
            System.out.println("== " + top().getClass().getSimpleName());
            print(top().getWindow().getDecorView(), "  ");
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
