package com.quatalor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Works the app as a user does, for the runner and the tests: starts an activity, taps, types and
 * waits while the main looper, the services started and background work run.
 */
public class Driver {

    private final Context context = RuntimeEnvironment.getApplication();
    /** The activities started, the one on top last, each with the request its caller made. */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
    private final List<Intent> requests = new ArrayList<Intent>();
    /** The activities that finished, for the runner to report. */
    public final List<Activity> finished = new ArrayList<Activity>();
    /** The starts of other apps' activities, which run outside this app, for the runner to report. */
    public final List<Intent> outside = new ArrayList<Intent>();

    public Activity start(Class<? extends Activity> type, Intent intent) throws Exception {
        // The activities left from an earlier start are dropped without being paused or destroyed.
        stack.clear();
        requests.clear();
        // setClass makes the intent explicit for this type, replacing any component it had.
        launch(type, intent.setClass(context, type));
        // Lets the first screen's work, services and redirects run, so the activity returned may
        // not be the one started.
        waitFor(0);
        return activity();
    }

    private void launch(Class<? extends Activity> type, Intent intent) {
        // setup takes the activity through create, start and resume to visible.
        stack.add(Robolectric.buildActivity(type, intent).setup());
        requests.add(intent);
    }

    public Activity activity() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /**
     * As the system does: starts the activities of this app that the top one asked for, and hands
     * the result of one that finished back to the activity that started it.
     */
    @SuppressWarnings("unchecked")
    private void runActivities() throws Exception {
        Activity top = activity();
        if (top == null) {
            return;
        }
        // Every start is recorded for the application; one made by the activity is recorded for
        // it as well, and is taken off both lists.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (started != null) {
            shadowOf(top).getNextStartedActivityForResult();
        }
        // Only explicit starts of this package's classes run here; an implicit intent has no
        // component and counts as outside.
        boolean ours = started != null && started.getComponent() != null
                && context.getPackageName().equals(started.getComponent().getPackageName());
        if (started != null && !ours) {
            outside.add(started);
        }
        if (ours) {
            // The current top is only paused, not stopped, before the new one goes on top.
            stack.get(stack.size() - 1).pause();
            launch((Class<? extends Activity>) Class.forName(started.getComponent().getClassName()), started);
        } else if (top.isFinishing()) {
            finished.add(top);
            ActivityController<? extends Activity> done = stack.remove(stack.size() - 1);
            Intent request = requests.remove(requests.size() - 1);
            // When the last activity finishes, it is listed in finished, the stack is left empty
            // and nothing is destroyed.
            if (!stack.isEmpty()) {
                // The result goes to the caller before it resumes, with the intent the finished
                // activity was started with, so the caller's shadow can match it to its request.
                shadowOf(activity()).receiveResult(request, shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
                done.pause().stop().destroy();
                stack.get(stack.size() - 1).resume();
            }
        }
    }

    /**
     * As a tap: it goes to the view or the nearest ancestor that takes taps, and the first tap on
     * a view that takes focus in touch mode only focuses it.
     */
    public void click(String target) throws Exception {
        View view = find(target);
        // The climb stops below a list, so a row is tapped as an item of the list. If nothing up
        // to the root takes taps, the root gets performClick.
        while (!view.isClickable() && !view.isFocusableInTouchMode() && view.getParent() instanceof View
                && !(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        if (view.getParent() instanceof AdapterView && !view.isClickable() && !view.isFocusableInTouchMode()) {
            // A row of a list: the list handles the tap.
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else if (view.isFocusableInTouchMode() && !view.isFocused()) {
            view.requestFocus();
        } else {
            view.performClick();
        }
        waitFor(0);
    }

    public void longClick(String target) throws Exception {
        View view = find(target);
        // Unlike click, this climbs through lists as well.
        while (!view.isLongClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performLongClick();
        waitFor(0);
    }

    /** Taps the link with this text in the text view. */
    public void link(String target, String text) throws Exception {
        TextView view = (TextView) find(target);
        // The cast fails on plain text, so a view with no spans throws here rather than reporting
        // no link.
        Spanned spanned = (Spanned) view.getText();
        for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
            // The whole text of the span must match; the first matching link is tapped.
            if (text.equals(spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString())) {
                span.onClick(view);
                waitFor(0);
                return;
            }
        }
        throw new IllegalArgumentException("no link " + text);
    }

    /** Enters the digits on the PIN keypad shown, and waits while the PIN screen answers. */
    public void pin(String digits) throws Exception {
        for (char digit : digits.toCharArray()) {
            click("keypadButton" + digit);
        }
        // A nonzero wait loops for about 1500 ms of real time, moving the looper on 50 ms each
        // pass, so delayed answers have run.
        waitFor(1500);
    }

    public void type(String target, String text) throws Exception {
        EditText field = (EditText) find(target);
        // Focus comes first, so focus listeners run before text watchers see the new text.
        field.requestFocus();
        field.setText(text);
        waitFor(0);
    }

    public void ime(String target) throws Exception {
        TextView field = (TextView) find(target);
        // Only the action bits of imeOptions are passed, e.g. IME_ACTION_DONE out of
        // IME_ACTION_DONE | IME_FLAG_NO_EXTRACT_UI.
        field.onEditorAction(field.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        waitFor(0);
    }

    /** As the back key: it closes the topmost dialog first, else goes to the activity. */
    public void back() throws Exception {
        List<View> windows = windows();
        View top = windows.isEmpty() ? null : windows.get(0);
        // With only the activity's own window shown, back goes to onBackPressed rather than as a
        // key event.
        if (top == null || top == activity().getWindow().getDecorView()) {
            activity().onBackPressed();
        } else {
            // Dialogs act on the up that follows a tracked down, so both are sent.
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        waitFor(0);
    }

    /** Runs the main looper and the services started, and lets background work come back, for up to ms. */
    public void waitFor(long ms) throws Exception {
        // With ms 0, the loop body runs once and the thread does not sleep.
        long end = System.currentTimeMillis() + ms;
        do {
            Intent service;
            // Each start request is taken off once and gets a new service instance, which is never
            // destroyed here. A service started during this loop is picked up in the same pass.
            while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                System.out.println("  service " + service.getComponent().getShortClassName());
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
                // Every start is given flags 0 and start id 1.
                Robolectric.buildService(type, service).create().startCommand(0, 1);
            }
            // Moves the main looper's clock on 50 ms each pass, so posted delays come due as the
            // wait goes on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            runActivities();
            // The real sleep gives background threads time to post back to the main looper.
            Thread.sleep(ms > 0 ? 50 : 0);
        } while (System.currentTimeMillis() < end);
        // A last idle runs what the final pass posted, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
        runActivities();
    }

    /** The shown windows of the activity on top, its own and its dialogs', topmost first. */
    @SuppressWarnings("unchecked")
    List<View> windows() {
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            // A copy, so windows opening while it is walked do not change the list.
            List<View> roots = new ArrayList<View>((List<View>) views.get(instance));
            // Roots are kept in the order they were added; reversed, the last one added counts as
            // topmost.
            Collections.reverse(roots);
            List<View> shown = new ArrayList<View>();
            Activity top = activity();
            for (View root : roots) {
                // Windows of other activities still attached are skipped.
                if (top != null && root.isShown() && (root == top.getWindow().getDecorView() || owner(root) == top)) {
                    shown.add(root);
                }
            }
            return shown;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The activity whose context a window's views have, if any. */
    private static Activity owner(View root) {
        // A dialog's context is often a wrapper around the activity, so wrappers are unwrapped
        // until an Activity turns up or the chain ends.
        for (Context c = root.getContext(); c instanceof ContextWrapper; c = ((ContextWrapper) c).getBaseContext()) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
        }
        return null;
    }

    /**
     * The view with this R.id name, or with this text or hint when it is given in quotes, or else
     * of this class (for views with neither). Windows are searched topmost first; within a window
     * the view drawn last, which is on top, wins.
     */
    public View find(String target) {
        boolean byText = target.startsWith("\"");
        // The surrounding quotes are stripped from a quoted target.
        String text = byText ? target.substring(1, target.length() - 1) : null;
        int id = byText ? 0 : context.getResources().getIdentifier(target, "id", context.getPackageName());
        // A name that is not an R.id is taken as a class's simple name.
        String type = id == 0 && !byText ? target : null;
        for (View root : windows()) {
            List<View> found = new ArrayList<View>();
            find(root, id, text, type, found);
            if (!found.isEmpty()) {
                // The last match in draw order is taken, so with overlapping views the one on top
                // wins.
                return found.get(found.size() - 1);
            }
        }
        throw new IllegalArgumentException("no visible view " + target);
    }

    private static void find(View view, int id, String text, String type, List<View> found) {
        // A hidden view and everything below it are skipped.
        if (!view.isShown()) {
            return;
        }
        if (type != null ? view.getClass().getSimpleName().equals(type)
                : text == null ? view.getId() == id
                : (view instanceof TextView && (text.equals(((TextView) view).getText().toString())
                        || text.equals(String.valueOf(((TextView) view).getHint()))))
                        || text.equals(String.valueOf(view.getContentDescription()))) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), id, text, type, found);
            }
        }
    }

    /** One line for each shown view worth reading, topmost window first. */
    public List<String> visible() {
        List<String> lines = new ArrayList<String>();
        for (View root : windows()) {
            describe(root, lines);
        }
        return lines;
    }

    private void describe(View view, List<String> lines) {
        if (!view.isShown()) {
            return;
        }
        StringBuilder line = new StringBuilder(view.getClass().getSimpleName());
        if (view.getId() > 0) {
            // An ID with a nonzero top byte is a resource ID and is shown by name; a generated ID
            // has a zero top byte and is shown as a number.
            line.append(" #").append((view.getId() >>> 24) != 0
                    ? context.getResources().getResourceEntryName(view.getId()) : String.valueOf(view.getId()));
        }
        // A leaf with an ID is always listed; a container is listed only when it has text, a URL,
        // a description or a check state.
        boolean worth = view.getId() > 0 && !(view instanceof ViewGroup);
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text.length() > 0) {
                // Line breaks are escaped, so each view stays on one line.
                line.append(" \"").append(text.toString().replace("\n", "\\n")).append('"');
                worth = true;
            }
            if (hint != null && hint.length() > 0) {
                line.append(" hint \"").append(hint).append('"');
                worth = true;
            }
            if (((TextView) view).getError() != null) {
                // An error alone does not make a view worth listing.
                line.append(" error \"").append(((TextView) view).getError()).append('"');
            }
        }
        if (view instanceof WebView && shadowOf((WebView) view).getLastLoadedUrl() != null) {
            line.append(" url ").append(shadowOf((WebView) view).getLastLoadedUrl());
            worth = true;
        }
        if (view.getContentDescription() != null) {
            line.append(" [").append(view.getContentDescription()).append(']');
            worth = true;
        }
        if (view instanceof Checkable) {
            line.append(((Checkable) view).isChecked() ? " checked" : " unchecked");
            worth = true;
        }
        if (!view.isEnabled()) {
            // Disabled alone does not make a view worth listing.
            line.append(" disabled");
        }
        if (worth) {
            lines.add(line.toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), lines);
            }
        }
    }

}
