package com.lge.b2b.businesscard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

/** Waiting for the app's background work, and reading its dialogs, in the tests. */
public final class Await {
    private Await() {
    }

    /** Until the AsyncTask pool and the main looper are both idle, 20 seconds at most. */
    public static void idle() {
        // The cast holds because AsyncTask's shared pool is a ThreadPoolExecutor, whose counts
        // show waiting and running tasks.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 20_000;
        int calm = 0;
        // Three quiet passes in a row are needed, as looper work can queue new pool work after one
        // quiet look; at 20 ms apart that is about 60 ms.
        while (calm < 3 && System.currentTimeMillis() < end) {
            // Main-thread messages run first, so results the pool posted back are handled before
            // the pool is checked.
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            calm = busy ? 0 : calm + 1;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // a frame, so that views laid out anew show their content
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog was made or the latest one is dismissed; older dialogs are not
        // looked at.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    public static String dialogMessage() {
        TextView message = dialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }

    /** All the texts the open dialog shows. */
    public static String dialogText() {
        StringBuilder text = new StringBuilder();
        collectText(dialog().getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collectText(View view, StringBuilder text) {
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** Clicks the shown view with this text, or its clickable parent. */
    public static void tapText(Activity activity, String text) {
        View view = findText(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("no view shows " + text);
        while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View findText(View view, String text) {
        // A hidden or gone view and all under it are skipped, so invisible text is never tapped.
        if (view.getVisibility() != View.VISIBLE) return null;
        // contentEquals compares with the shown CharSequence, which need not be a String.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks BUTTON_POSITIVE (android.R.id.button1) or another button of the open dialog. */
    public static void clickDialog(int buttonId) {
        dialog().findViewById(buttonId).performClick();
        // Runs what the click posted to the main looper before the test checks.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
