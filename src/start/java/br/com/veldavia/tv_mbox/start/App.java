/*
 * Drives the app under Robolectric, on a 960 by 540 landscape TV screen, from commands read one
 * per line on standard input, and after each prints what the front screen shows and, in native
 * graphics mode, saves a PNG of it. It keeps its own back stack of activity controllers and a map
 * of service controllers, and follow() plays the system: it opens activities and starts services
 * the app asked for, destroys a finished front activity and resumes the one below, and sends the
 * connectivity broadcast to newly registered receivers. waitFor and waitUntil advance the main
 * looper in 100 ms steps with follow after each, and every command ends with one. All state is
 * static and launch() resets it, so launch comes first.
 */
package br.com.veldavia.tv_mbox.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** The host's part of a TV box under Robolectric: remote keys, activity stack, screen dump. Run by StartApp. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class App {
    public static final String UPDATER = "jupiter.jupitertv_update";
    /**
     * Open activities, front at the head; the controllers are kept so follow and open can drive
     * their lifecycles.
     */
    private static final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * Connectivity receivers already sent the broadcast, compared by identity; follow replaces the
     * set on each call, so an unregistered receiver drops out and is told again if registered
     * anew.
     */
    private static Set<BroadcastReceiver> told = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * One controller per service class name, created on its first start and reused after, as
     * Android keeps a single instance.
     */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * toastsSeen is the toast count at the last mark; shots numbers the PNG files from 001; starts
     * is the startId for every startCommand, rising across all services.
     */
    private static int toastsSeen, shots, starts;
    /** The last intent the app handed to another app (since launch). */
    public static Intent otherApp;

    @Test
    public void run() throws Exception {
        // With the system property start.updater set to true, the updater activity exists before
        // the first launch.
        if (Boolean.getBoolean("start.updater")) updater();
        launch();
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Reads commands until end of input; each is echoed, and toasts from before it are marked
        // old.
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            System.out.println("> " + line);
            mark();
            // Splitting into at most two parts keeps the spaces of the rest: "text hello world"
            // types "hello world".
            String[] w = line.split("\\s+", 2);
            // wait without a number waits one second, and parseDouble throws on any other word; a
            // key must be the whole line, so "up 2" prints the help and skips the screen dump.
            if (w[0].equals("wait")) waitFor(w.length > 1 ? Double.parseDouble(w[1]) : 1);
            else if (w[0].equals("text")) text(w.length > 1 ? w[1] : "");
            else if (w[0].equals("updater")) updater();
            else if (w[0].equals("done")) done();
            else if (code(line) != 0) key(line);
            else { System.out.println("? keys: up down left right center back menu guide 0-9; text WORDS; done; wait N; updater"); continue; }
            show();
        }
    }

    /** Starts the stand-in server (outside the sandbox, on the JVM's own class loader) unless port 80 answers. */
    public static void ensureServer() throws Exception {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", 80), 500);
            return;
        } catch (java.io.IOException down) {
            // start is called as a static method with no arguments; any exception from loading or
            // invoking it goes to the caller.
            ClassLoader.getSystemClassLoader().loadClass("stub.server.StubServer").getMethod("start").invoke(null);
        }
    }

    /** Stand-in for the updater app: a launchable activity in its package, so getLaunchIntentForPackage finds it. */
    public static void updater() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName c = new ComponentName(UPDATER, UPDATER + ".MainActivity");
        pm.addActivityIfNotPresent(c);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        // The MAIN and LAUNCHER filter is what getLaunchIntentForPackage looks for in UPDATER's
        // package.
        pm.addIntentFilterForActivity(c, f);
    }

    /** Launches the launcher activity as the TV's launcher would and lets it run for a second. */
    public static Activity launch() throws Exception {
        ensureServer();
        // Out of touch mode, as with a remote, so focusable views take the focus and show it.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        Application app = RuntimeEnvironment.getApplication();
        stack.clear();
        told.clear();
        services.clear();
        otherApp = null;
        mark();
        // The leanback launch intent is the one a TV home screen uses to start the app.
        open(app.getPackageManager().getLeanbackLaunchIntentForPackage(app.getPackageName()));
        waitFor(1);
        return front();
    }

    /** Toasts before this call are old: screen() shows a toast shown since. */
    public static void mark() {
        toastsSeen = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size();
    }

    public static Activity front() {
        return stack.isEmpty() ? null : stack.peek().get();
    }

    /** The dialog in front (it takes the keys), or null. */
    public static Dialog dialog() {
        List<Dialog> l = ShadowDialog.getShownDialogs();
        // Newest first: the last shown dialog still showing is the one on top.
        for (int i = l.size() - 1; i >= 0; i--) if (l.get(i).isShowing()) return l.get(i);
        return null;
    }

    public static View focused() {
        Dialog d = dialog();
        // The dialog's window wins over the activity's, since it holds the focus while shown.
        Window w = d != null ? d.getWindow() : front() == null ? null : front().getWindow();
        return w == null ? null : w.getDecorView().findFocus();
    }

    static int code(String k) {
        // KEYCODE_0 to KEYCODE_9 are consecutive, so "7" gives KEYCODE_0 + 7; the 0 returned
        // otherwise is KEYCODE_UNKNOWN and means no such key.
        if (k.matches("[0-9]")) return KeyEvent.KEYCODE_0 + k.charAt(0) - '0';
        switch (k) {
            case "up": return KeyEvent.KEYCODE_DPAD_UP;
            case "down": return KeyEvent.KEYCODE_DPAD_DOWN;
            case "left": return KeyEvent.KEYCODE_DPAD_LEFT;
            case "right": return KeyEvent.KEYCODE_DPAD_RIGHT;
            case "center": return KeyEvent.KEYCODE_DPAD_CENTER;
            case "back": return KeyEvent.KEYCODE_BACK;
            case "menu": return KeyEvent.KEYCODE_MENU;
            case "guide": return KeyEvent.KEYCODE_GUIDE;
            default: return 0;
        }
    }

    /** A remote key (down and up) to the front window; unhandled arrows move the focus as the view root does. */
    public static void key(String name) throws Exception {
        int code = code(name);
        Window.Callback w = dialog() != null ? dialog() : front();
        if (w == null) return;
        mark();
        long t = android.os.SystemClock.uptimeMillis();
        // Down and up share one timestamp and a repeat count of 0; only the down's result decides
        // whether the focus moves.
        boolean handled = w.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0));
        w.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, code, 0));
        int dir = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
        View f = focused();
        if (!handled && dir != 0 && f != null) {
            // focusSearch finds the nearest focusable view in that direction; when none is found
            // the focus stays where it is.
            View next = f.focusSearch(dir);
            if (next != null) next.requestFocus(dir);
        } else if (!handled && dir != 0 && f == null) { // as the view root: nothing focused takes the default focus
            (dialog() != null ? dialog().getWindow() : front().getWindow()).getDecorView().restoreDefaultFocus();
        }
        // Each key ends with one second of looper and real time, so its effects show in the next
        // dump.
        waitFor(1);
    }

    /** Types into the focused field as the on-screen keyboard does (replaces the selection at the cursor). */
    public static void text(String words) throws Exception {
        mark();
        View f = focused();
        if (f instanceof EditText) {
            EditText e = (EditText) f;
            // Selection offsets are -1 without a cursor, so that case types at the start; min and
            // max handle a selection made backwards, start after end.
            int a = Math.max(0, e.getSelectionStart()), b = Math.max(0, e.getSelectionEnd());
            // Replacing an empty range at the cursor inserts: cursor 3 in "abcd" with "X" gives
            // "abcXd".
            e.getText().replace(Math.min(a, b), Math.max(a, b), words);
        } else {
            System.out.println("(no text field has the focus)");
        }
        waitFor(1);
    }

    /** The on-screen keyboard's action key (Done / Next) on the focused field. */
    public static void done() throws Exception {
        mark();
        View f = focused();
        if (f instanceof TextView) {
            EditorInfo ei = new EditorInfo();
            // onCreateInputConnection fills ei.imeOptions from the field, and the action mask
            // leaves the action id, such as IME_ACTION_DONE, that onEditorAction hands to the
            // field's listener.
            f.onCreateInputConnection(ei);
            ((TextView) f).onEditorAction(ei.imeOptions & EditorInfo.IME_MASK_ACTION);
        }
        waitFor(1);
    }

    /** Finishes the activities left open, the front one first, as leaving the app would. */
    public static void finishAll() throws Exception {
        // follow pops the finished activity and resumes the next, which the loop then finishes,
        // until the stack is empty.
        while (front() != null) {
            front().finish();
            follow();
        }
    }

    /** Runs the main looper and real time together in 100 ms steps, following started and finished activities. */
    public static void waitFor(double seconds) throws Exception {
        // done never holds, so this always runs the full time.
        waitUntil(() -> false, seconds);
    }

    /** Like waitFor, but returns true as soon as done holds. */
    public static boolean waitUntil(BooleanSupplier done, double seconds) throws Exception {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        do {
            // idleFor advances the looper clock by 100 ms and runs every task due by then.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            follow();
            if (done.getAsBoolean()) return true;
            // The real sleep lets other threads progress between looper steps; seconds of 0 still
            // makes one step, as the loop tests at its end.
            Thread.sleep(100);
        } while (System.nanoTime() < end);
        return false;
    }

    /** What Android does with the activities and services the app started, the activities it finished and new connectivity receivers. */
    public static void follow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Repeats until a pass changes nothing, as an opened or resumed activity may start or
        // finish another.
        for (boolean again = true; again; ) {
            again = false;
            Intent i;
            while ((i = shadowOf(app).getNextStartedActivity()) != null) {
                open(i);
                again = true;
            }
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                if (i.getComponent() == null || !app.getPackageName().equals(i.getComponent().getPackageName())) continue;
                ServiceController<? extends Service> c = services.get(i.getComponent().getClassName());
                if (c == null) services.put(i.getComponent().getClassName(), c = Robolectric.buildService(
                        Class.forName(i.getComponent().getClassName()).asSubclass(Service.class), i).create());
                // Each start, first or not, gets its own intent and a new startId; flags are 0.
                c.withIntent(i).startCommand(0, ++starts);
            }
            // Only the front activity is checked: one finished below it is removed once it reaches
            // the front.
            if (front() != null && front().isFinishing()) {
                stack.pop().pause().stop().destroy();
                // The activity below was stopped when covered, so it restarts before it resumes
                // and gets window focus.
                if (front() != null) stack.peek().restart().resume().topActivityResumed(true).windowFocusChanged(true);
                again = true;
            }
        }
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        Intent net = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, cm.getActiveNetworkInfo());
        Set<BroadcastReceiver> now = Collections.newSetFromMap(new IdentityHashMap<>());
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (!w.intentFilter.matchAction(net.getAction())) continue;
            now.add(w.broadcastReceiver); // Android hands each new receiver of this sticky broadcast the last one
            // Posting runs onReceive on the main looper at its next run, in order with other
            // posted work, not during follow.
            if (!told.contains(w.broadcastReceiver)) new Handler(Looper.getMainLooper()).post(() -> w.broadcastReceiver.onReceive(w.context, net));
        }
        told = now;
    }

    private static void open(Intent i) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName c = i.getComponent();
        // An intent without a component or for another package is kept in otherApp and printed,
        // not started; implicit intents to the app's own activities land here too.
        if (c == null || !c.getPackageName().equals(app.getPackageName())) {
            otherApp = i;
            System.out.println("(another app starts: " + i + (i.getExtras() == null ? "" : " " + i.getExtras()) + ")");
            return;
        }
        // With FLAG_ACTIVITY_CLEAR_TASK every open activity is destroyed, the front one paused and
        // stopped first; otherwise only the front one is paused and stopped and stays below.
        if ((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            if (front() != null) stack.peek().pause().stop();
            while (!stack.isEmpty()) stack.pop().destroy();
        } else if (front() != null) {
            stack.peek().pause().stop();
        }
        // setup runs create, start and resume and makes the activity visible; window focus lets it
        // take keys like a front window.
        stack.push(Robolectric.buildActivity(Class.forName(c.getClassName()).asSubclass(Activity.class), i).setup().windowFocusChanged(true));
    }

    /** The front screen: activity, visible fragments, shown texts ([hint] of an empty field, * = inside the focused view), new toasts, dialog. */
    public static String screen() {
        // Builds lines such as "== MainActivity", "fragments: Home[ Rows ]" and "texts: *"Films"
        // [Name]", each later section on its own line.
        StringBuilder sb = new StringBuilder();
        Activity a = front();
        if (a == null) return "== (no activity of the app in front)\n";
        sb.append("== ").append(a.getClass().getSimpleName()).append("\nfragments:");
        if (a instanceof FragmentActivity) fragments(((FragmentActivity) a).getSupportFragmentManager().getFragments(), sb);
        for (android.app.Fragment f : a.getFragmentManager().getFragments()) if (f.isVisible()) sb.append(' ').append(f.getClass().getSimpleName());
        sb.append("\ntexts:");
        texts(a.getWindow().getDecorView(), false, false, sb);
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        // Only a toast shown since the last mark is reported, and only the newest.
        if (toasts.size() > toastsSeen) {
            View v = toasts.get(toasts.size() - 1).getView();
            // A toast with a custom view and no text has the view's texts dumped, checking only
            // each view's own visibility.
            if (ShadowToast.getTextOfLatestToast() == null && v != null) texts(v, false, true, sb.append("\ntoast:"));
            else sb.append("\ntoast: ").append(ShadowToast.getTextOfLatestToast());
        }
        Dialog d = dialog();
        if (d != null) texts(d.getWindow().getDecorView(), false, false, sb.append("\ndialog:"));
        return sb.append('\n').toString();
    }

    private static void fragments(List<androidx.fragment.app.Fragment> l, StringBuilder sb) {
        for (androidx.fragment.app.Fragment f : l) {
            if (!f.isVisible()) continue;
            sb.append(' ').append(f.getClass().getSimpleName());
            if (!f.getChildFragmentManager().getFragments().isEmpty()) {
                sb.append('[');
                fragments(f.getChildFragmentManager().getFragments(), sb);
                sb.append(" ]");
            }
        }
    }

    private static void texts(View v, boolean inFocus, boolean detached, StringBuilder sb) {
        // Detached views check only their own visibility; attached ones use isShown, which needs
        // every ancestor visible, and a hidden view hides its whole subtree.
        if (detached ? v.getVisibility() != View.VISIBLE : !v.isShown()) return;
        // Focus carries down: every text inside the focused view is marked with *.
        inFocus |= v.isFocused();
        if (v instanceof TextView) { // an empty field shows its hint in brackets
            TextView t = (TextView) v;
            String s = t.getText().length() > 0 ? '"' + t.getText().toString().replace('\n', ' ') + '"'
                    : t.getHint() != null && t.getHint().length() > 0 ? "[" + t.getHint() + "]" : v.isFocused() ? "\"\"" : null;
            if (s != null) sb.append(inFocus ? " *" : " ").append(s);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), inFocus, detached, sb);
        }
    }

    private static void show() throws Exception {
        System.out.print(screen());
        Activity a = front();
        // The PNG needs native graphics mode to render; other modes only print the text dump.
        if (a == null || ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) return;
        View root = a.getWindow().getDecorView();
        // A width of 0 means the decor view has not been laid out yet, so there is nothing to
        // draw.
        if (root.getWidth() == 0) return;
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        root.draw(c);
        Dialog d = dialog();
        if (d != null) {
            View dv = d.getWindow().getDecorView();
            // The dialog's window is apart from the activity's view tree, so it is drawn on top,
            // centred.
            c.translate((root.getWidth() - dv.getWidth()) / 2f, (root.getHeight() - dv.getHeight()) / 2f);
            dv.draw(c);
        }
        // Files go to target/screens as 001.png, 002.png and on, numbered over the whole run since
        // shots is never reset.
        File f = new File("target/screens", String.format("%03d.png", ++shots));
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("png: " + f);
    }
}
