package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * A stand-in for the Android system around the app: it keeps the activity stack, starts the
 * activities that the app starts, delivers their results, answers permission requests, and shows
 * the screen as text. Actions, one per line:
 * <pre>
 *   tap ID|TEXT          click a view by its id or its text (ID#N for the N-th of that id);
 *                        with a popup menu open, pick its item of that title
 *   type ID TEXT         put text into a field (a search view submits it)
 *   back                 the back key (it closes an open popup menu first)
 *   allow | deny         answer the pending permission request
 *   wait                 let background work and the main looper finish
 *   shot FILE            a PNG of the screen
 *   start CLASS NAME=VALUE ..  launch an activity class, with these extras (true and false are booleans)
 *   follow TEXT          follow a link of the page in the screen's web view
 *   submit NAME=VALUE .. post the page's form with these fields
 *   js NAME.METHOD       call a method of an interface the screen added to its web view
 *   pick FILE            the gallery answers the pending pick with this image
 *   camera FILE          the camera app answers the pending capture with this image; or,
 *                        with the camera open on the screen, its preview shows the image
 *   screen               show the screen again
 * </pre>
 */
public class Host {
    /** An activity on the stack, with who started it for a result. */
    static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final Entry caller;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, Intent intent, Entry caller, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.caller = caller;
            this.requestCode = requestCode;
        }

        Activity activity() {
            return controller.get();
        }
    }

    final PrintStream out;
    final Application app = RuntimeEnvironment.getApplication();
    final Deque<Entry> stack = new ArrayDeque<>();
    /** Intents for other apps, newest last, with the activity that sent them. */
    final List<Entry> external = new ArrayList<>();
    final Web web = new Web(this);
    private ShadowActivity.PermissionsRequest answeredRequest;
    private CharSequence shownToast;
    private long clock = System.currentTimeMillis();

    public Host(PrintStream out) {
        this.out = out;
        // The gallery and the camera app, and the public Pictures folder a device has.
        Robolectric.setupContentProvider(Gallery.class, Gallery.AUTHORITY);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "host.camera";
        camera.activityInfo.name = "host.Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        DeviceCamera.install();
        ShadowTextureView.pace();
        // a normal permission, which a device grants at install
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET);
    }

    public void launch(String className) throws ClassNotFoundException {
        start(new Intent(app, Class.forName(className)), null, -1);
        settle();
        print();
    }

    /** Does one typed action and shows the screen after it. */
    public void act(String line) {
        if (line.isEmpty()) return;
        String[] words = line.split("\\s+", 2);
        String arg = words.length > 1 ? words[1] : "";
        try {
            switch (words[0]) {
                case "tap": tap(arg); break;
                case "type": type(arg); break;
                case "back": back(); break;
                case "allow": answerPermissions(true); break;
                case "deny": answerPermissions(false); break;
                case "wait": waitIdle(); break;
                case "shot": shot(arg); break;
                case "start": start(arg); break;
                case "follow": web.follow(webView(), arg); break;
                case "submit": web.submit(webView(), arg); break;
                case "js": web.call(webView(), arg.replace("()", "")); break;
                case "pick": pick(new File(arg)); break;
                case "camera": camera(new File(arg)); break;
                case "screen": break;
                default: out.println("? unknown action: " + words[0]); return;
            }
        } catch (Exception e) {
            out.println("! " + e);
        }
        settle();
        print();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.peek().activity();
    }

    private void start(String arg) throws ClassNotFoundException {
        String[] words = arg.split("\\s+");
        install(words[0]);
        Intent intent = new Intent(app, Class.forName(words[0]));
        for (int i = 1; i < words.length; i++) {
            String[] extra = words[i].split("=", 2);
            String value = extra.length > 1 ? extra[1] : "";
            if (value.equals("true") || value.equals("false")) {
                intent.putExtra(extra[0], Boolean.parseBoolean(value));
            } else {
                intent.putExtra(extra[0], value);
            }
        }
        start(intent, null, -1);
    }

    /** Installs an activity that the app's manifest does not declare, such as a library's example host. */
    private void install(String className) {
        ActivityInfo info = new ActivityInfo();
        info.name = className;
        info.packageName = app.getPackageName();
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
    }

    // ---- the activity stack ------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    void start(Intent intent, Entry caller, int requestCode) throws ClassNotFoundException {
        // Android would show its permission dialog here. This stub shows nothing, so the request
        // stays pending until answered.
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            return; // answered with allow or deny
        }
        if (intent.getComponent() == null || !isOwnActivity(intent)) {
            external.add(new Entry(null, intent, caller, requestCode));
            out.println("-> to another app: " + describe(intent));
            return;
        }
        // Of the launch flags only FLAG_ACTIVITY_CLEAR_TASK is honoured. Android acts on others,
        // such as FLAG_ACTIVITY_CLEAR_TOP or FLAG_ACTIVITY_SINGLE_TOP, but here every other start
        // pushes a new instance.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                stack.pop().controller.pause().stop().destroy();
            }
        } else if (!stack.isEmpty()) {
            stack.peek().controller.pause();
        }
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Entry previous = stack.peek();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        stack.push(new Entry(controller, intent, caller, requestCode));
        controller.setup();
        if (previous != null && stack.contains(previous)) {
            previous.controller.stop();
        }
    }

    private boolean isOwnActivity(Intent intent) {
        try {
            app.getPackageManager().getActivityInfo(intent.getComponent(), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Runs the main looper, starts what was started and closes what finished, until calm. The
     * looper's clock keeps up with the real one, a second at most at a time and a display frame
     * at least each round, so that the paced display draws and lays out its frames.
     */
    void settle() {
        for (int round = 0; round < 50; round++) {
            long now = System.currentTimeMillis();
            long behind = Math.min(1000, Math.max(ShadowTextureView.FRAME_MILLIS, now - clock));
            clock = now;
            // Between actions the main looper's clock stands still, so delayed posts run only when
            // settle advances it, not on time as on a device.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(behind));
            boolean changed = false;
            Activity top = top();
            if (top != null) {
                ShadowActivity.IntentForResult started = shadowOf(top).getNextStartedActivityForResult();
                if (started != null) {
                    try {
                        start(started.intent, stack.peek(), started.requestCode);
                    } catch (ClassNotFoundException e) {
                        out.println("! " + e);
                    }
                    changed = true;
                }
            }
            // an activity that starts another and finishes at once (the launcher) is closed once
            // what it started is shown
            if (!changed) changed = closeFinished();
            if (top() != null) {
                changed |= top().getWindow().getDecorView().isLayoutRequested();
                List<View> views = new ArrayList<>();
                collect(top().getWindow().getDecorView(), views);
                for (View view : views) {
                    if (view instanceof WebView) changed |= web.update((WebView) view);
                    if (view instanceof android.view.TextureView) changed |= DeviceCamera.compose((android.view.TextureView) view);
                }
            }
            if (!changed) return;
        }
    }

    private boolean closeFinished() {
        boolean changed = false;
        for (Iterator<Entry> it = stack.iterator(); it.hasNext(); ) {
            Entry entry = it.next();
            if (!entry.activity().isFinishing()) continue;
            boolean wasTop = entry == stack.peek();
            it.remove();
            if (wasTop) entry.controller.pause();
            entry.controller.stop().destroy();
            if (entry.requestCode >= 0 && entry.caller != null && stack.contains(entry.caller)) {
                ShadowActivity result = shadowOf(entry.activity());
                shadowOf(entry.caller.activity()).receiveResult(entry.intent, result.getResultCode(), result.getResultIntent());
            }
            if (wasTop && !stack.isEmpty()) {
                stack.peek().controller.restart().resume();
            }
            changed = true;
        }
        return changed;
    }

    /** Delivers an answer from another app to the activity that asked. */
    void deliver(Entry request, int resultCode, Intent data) {
        external.remove(request);
        if (request.caller != null && request.requestCode >= 0 && stack.contains(request.caller)) {
            shadowOf(request.caller.activity()).receiveResult(request.intent, resultCode, data);
        }
    }

    // ---- actions -----------------------------------------------------------------------------

    /** The newest pending request to another app with this action. */
    Entry pending(String action) {
        for (int i = external.size() - 1; i >= 0; i--) {
            if (action.equals(external.get(i).intent.getAction())) return external.get(i);
        }
        throw new IllegalStateException("no app is asked for " + action);
    }

    void pick(File image) {
        if (!image.isFile()) throw new IllegalArgumentException("no image " + image);
        deliver(pending(Intent.ACTION_PICK), Activity.RESULT_OK, new Intent().setData(Gallery.uriOf(image)));
    }

    void camera(File image) throws Exception {
        for (Entry request : external) {
            if (MediaStore.ACTION_IMAGE_CAPTURE.equals(request.intent.getAction())) {
                takePicture(image);
                return;
            }
        }
        showToCamera(image);
    }

    /**
     * Holds the image up to the open camera: preview frames until the screen changes, a minute at
     * most; then what the change began (a capture, a page saved) finishes.
     */
    void showToCamera(File image) throws Exception {
        Activity shown = top();
        android.hardware.Camera camera = openCamera(shown);
        if (camera == null) throw new IllegalStateException("no camera is open on the screen");
        byte[] frame = DeviceCamera.frameFor(camera, javax.imageio.ImageIO.read(image));
        long end = System.currentTimeMillis() + 60_000;
        String views = views(shown);
        while (top() == shown && !shown.isFinishing() && openDialog() == null && views.equals(views(shown))
                && System.currentTimeMillis() < end) {
            DeviceCamera.show(camera, frame);
            Thread.sleep(200);
            settle();
        }
        waitIdle();
    }

    /** The camera that the screen holds, in its own fields or in those of the parts it holds. */
    private static android.hardware.Camera openCamera(Object owner) throws IllegalAccessException {
        return openCamera(owner, 0);
    }

    private static android.hardware.Camera openCamera(Object owner, int depth) throws IllegalAccessException {
        if (owner == null || depth > 4) return null;
        for (Class<?> type = owner.getClass(); type != null && type.getName().startsWith("com."); type = type.getSuperclass()) {
            for (java.lang.reflect.Field field : type.getDeclaredFields()) {
                if (java.lang.reflect.Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) continue;
                field.setAccessible(true);
                Object value = field.get(owner);
                if (value instanceof android.hardware.Camera) return (android.hardware.Camera) value;
                if (value != null && value.getClass().getName().startsWith("com.mitavik.")) {
                    android.hardware.Camera camera = openCamera(value, depth + 1);
                    if (camera != null) return camera;
                }
            }
        }
        return null;
    }

    /** Writes the image where the capture request asked for it, as a camera app does. */
    void takePicture(File image) throws IOException {
        Entry request = pending(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream stream = app.getContentResolver().openOutputStream(output)) {
            // The file's bytes are copied unchanged, whatever their format, where a camera app
            // writes a JPEG that it took.
            Files.copy(image.toPath(), stream);
        }
        deliver(request, Activity.RESULT_OK, null);
    }

    void tap(String target) {
        PopupMenu popup = openMenu();
        if (popup != null) {
            pick(popup, target);
            return;
        }
        View view = find(target);
        View clickable = view;
        while (clickable != null && !clickable.isClickable() && clickable.getParent() instanceof View) {
            clickable = (View) clickable.getParent();
        }
        if (clickable == null || !clickable.isClickable()) clickable = view;
        if (!clickable.isEnabled()) {
            out.println("! " + target + " is disabled");
            return;
        }
        // On a device a tap arrives as touch events that pass through touch listeners and
        // onTouchEvent. performClick skips them and calls the click listener directly.
        clickable.performClick();
    }

    /** Picks the menu's item of that title; as a tap on an item does, this closes the menu. */
    private void pick(PopupMenu popup, String title) {
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!title.equalsIgnoreCase(String.valueOf(item.getTitle()).trim())) continue;
            if (!item.isEnabled()) {
                out.println("! " + title + " is disabled");
                return;
            }
            popup.dismiss();
            menu.performIdentifierAction(item.getItemId(), 0);
            return;
        }
        throw new IllegalArgumentException("no item " + title + " in the menu");
    }

    void type(String arg) {
        String[] parts = arg.split("\\s+", 2);
        View view = find(parts[0]);
        String text = parts.length > 1 ? parts[1] : "";
        // The text arrives all at once and replaces what was there. Unlike typing on a device, no
        // key events or input method calls occur.
        if (view instanceof SearchView) {
            ((SearchView) view).setQuery(text, true);
        } else if (view instanceof EditText) {
            ((EditText) view).setText(text);
        } else {
            throw new IllegalArgumentException(parts[0] + " is not a text field");
        }
    }

    void back() {
        PopupMenu popup = openMenu();
        Dialog dialog = openDialog();
        if (popup != null) {
            popup.dismiss();
        } else if (dialog != null) {
            // Android sends the back key through the dialog's key listener first; calling
            // onBackPressed directly skips that listener.
            dialog.onBackPressed();
        } else if (top() != null) {
            // As with the dialog, focused views and dispatchKeyEvent overrides never see the key
            // here.
            top().onBackPressed();
        }
    }

    void answerPermissions(boolean allow) {
        Activity top = top();
        ShadowActivity.PermissionsRequest request = top == null ? null : shadowOf(top).getLastRequestedPermission();
        if (request == null || request == answeredRequest) {
            out.println("! no permission request is pending");
            return;
        }
        answeredRequest = request;
        answer(top, request, allow);
    }

    /** The system's answer to an activity's permission request: all allowed or all denied. */
    public static void answer(Activity activity, ShadowActivity.PermissionsRequest request, boolean allow) {
        // Android can grant some permissions of one request and deny others; here one answer
        // applies to every permission.
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (allow) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        }
        // as the system's answer does, the activity may ask again
        org.robolectric.util.ReflectionHelpers.setField(Activity.class, activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Until no background task runs and the main looper has nothing left, 60 seconds at most. */
    void waitIdle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 60_000;
        int calm = 0;
        while (calm < 3 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            settle();
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()
                    || !shadowOf(Looper.getMainLooper()).isIdle();
            calm = busy ? 0 : calm + 1;
        }
    }

    void shot(String file) throws Exception {
        Activity top = top();
        View root = top.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = openDialog();
        if (dialog != null) {
            View dialogRoot = dialog.getWindow().getDecorView();
            canvas.drawARGB(96, 0, 0, 0);
            canvas.save();
            canvas.translate((root.getWidth() - dialogRoot.getWidth()) / 2f, (root.getHeight() - dialogRoot.getHeight()) / 2f);
            dialogRoot.draw(canvas);
            canvas.restore();
        }
        try (OutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        out.println("-> saved " + file);
    }

    // ---- finding and showing views -----------------------------------------------------------

    WebView webView() {
        List<View> views = new ArrayList<>();
        collect(top().getWindow().getDecorView(), views);
        for (View view : views) {
            if (view instanceof WebView) return (WebView) view;
        }
        throw new IllegalStateException("no web view on the screen");
    }

    Dialog openDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    PopupMenu openMenu() {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        return popup != null && shadowOf(popup).isShowing() ? popup : null;
    }

    /** Searches the open dialog first, then the screen: by id (ID#N for the N-th), then by text. */
    View find(String target) {
        List<View> roots = new ArrayList<>();
        Dialog dialog = openDialog();
        if (dialog != null) roots.add(dialog.getWindow().getDecorView());
        if (top() != null) roots.add(top().getWindow().getDecorView());
        String id = target;
        int index = 1;
        int hash = target.lastIndexOf('#');
        if (hash > 0) {
            id = target.substring(0, hash);
            index = Integer.parseInt(target.substring(hash + 1));
        }
        for (View root : roots) {
            List<View> views = new ArrayList<>();
            collect(root, views);
            int seen = 0;
            for (View view : views) {
                if (id.equals(idName(view)) && ++seen == index) return view;
            }
            for (View view : views) {
                if (view instanceof TextView && target.equalsIgnoreCase(String.valueOf(((TextView) view).getText()).trim())) {
                    return view;
                }
            }
        }
        throw new IllegalArgumentException("no view " + target + " on the screen");
    }

    /** The shown views, depth first. */
    static void collect(View view, List<View> views) {
        if (view.getVisibility() != View.VISIBLE) return;
        views.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), views);
            }
        }
    }

    String idName(View view) {
        if (view.getId() == View.NO_ID || view.getId() <= 0) return null;
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }

    public void print() {
        Activity top = top();
        out.println();
        out.println("== " + (top == null ? "(no activity)" : top.getClass().getSimpleName()));
        if (top != null) printViews(top.getWindow().getDecorView());
        Dialog dialog = openDialog();
        if (dialog != null) {
            out.println("-- dialog");
            if (printViews(dialog.getWindow().getDecorView()) == 0) out.println("  (busy)");
        }
        PopupMenu popup = openMenu();
        if (popup != null) {
            out.println("-- menu");
            Menu menu = popup.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                out.println("  \"" + item.getTitle() + "\"" + (item.isEnabled() ? "" : " (disabled)"));
            }
        }
        CharSequence toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && toast != shownToast) {
            shownToast = toast;
            out.println("-- toast: " + toast);
        }
        ShadowActivity.PermissionsRequest request = top == null ? null : shadowOf(top).getLastRequestedPermission();
        if (request != null && request != answeredRequest) {
            out.println("-- permission request (allow or deny): " + String.join(", ", request.requestedPermissions));
        }
        for (Entry pending : external) {
            out.println("-- waiting on another app: " + describe(pending.intent));
        }
        out.println("> ");
        out.flush();
    }

    /** The activity's views as printed. */
    private String views(Activity activity) {
        java.io.ByteArrayOutputStream text = new java.io.ByteArrayOutputStream();
        printViews(activity.getWindow().getDecorView(), new PrintStream(text));
        return text.toString();
    }

    int printViews(View root) {
        return printViews(root, out);
    }

    /** Prints the shown views that carry text or an id, and says how many. */
    int printViews(View root, PrintStream out) {
        List<View> views = new ArrayList<>();
        collect(root, views);
        int printed = 0;
        for (View view : views) {
            String id = idName(view);
            StringBuilder line = new StringBuilder();
            if (view instanceof WebView) {
                for (String text : web.describe((WebView) view)) out.println("  [" + id + "] " + text);
                continue;
            } else if (view instanceof TextView) {
                TextView text = (TextView) view;
                if (id == null && text.getText().length() == 0) continue;
                line.append(view.getClass().getSimpleName());
                line.append(" \"").append(text.getText().toString().replace("\n", "\\n")).append('"');
                if (view instanceof EditText && text.getHint() != null && text.getText().length() == 0) {
                    line.append(" hint=\"").append(text.getHint()).append('"');
                }
            } else if (id != null && (view.isClickable() || view instanceof SearchView || view.getClass().getName().startsWith("android.widget.Image"))) {
                line.append(view.getClass().getSimpleName());
                if (view instanceof SearchView) line.append(" \"").append(((SearchView) view).getQuery()).append('"');
            } else {
                continue;
            }
            if (id != null) line.insert(0, "[" + id + "] ");
            if (view instanceof CompoundButton) {
                line.append(((Checkable) view).isChecked() ? " (checked)" : " (unchecked)");
            }
            if (!view.isEnabled()) line.append(" (disabled)");
            out.println("  " + line);
            printed++;
        }
        return printed;
    }

    static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getComponent() != null) text.append(' ').append(intent.getComponent().getClassName());
        if (intent.getData() != null) text.append(' ').append(intent.getData());
        if (intent.getType() != null) text.append(' ').append(intent.getType());
        return text.toString();
    }
}
