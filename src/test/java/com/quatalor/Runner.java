package com.quatalor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import com.quatalor.core.FillrEnv;
import com.quatalor.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plays the host's part: starts the stand-in server, then runs the steps of the script named by
 * the system property runner.script, one a line, printing what changes on screen. A start, not a
 * test: it asserts nothing. See README.md for the steps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Runner {

    private final Context context = RuntimeEnvironment.getApplication();
    private Intent extras = new Intent();
    private ActivityController<? extends Activity> controller;
    private List<String> screen = new ArrayList<String>();

    @Test
    public void run() throws Exception {
        StandInServer server = StandInServer.start(0, new File("."));
        FillrEnv.server = server.getUrl();
        // The device stands still at the first place the stand-in knows.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(-33.8688);
        location.setLongitude(151.2093);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(location);
        try {
            BufferedReader script = new BufferedReader(new FileReader(System.getProperty("runner.script")));
            String line;
            while ((line = script.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line);
                try {
                    step(line);
                } catch (Exception e) {
                    System.out.println("! " + e);
                }
                report();
            }
        } finally {
            server.stop();
        }
    }

    private void step(String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "extra": {
                String[] parts = rest.split("\\s+", 3);
                String value = parts.length > 2 ? parts[2] : "";
                if ("string".equals(parts[1])) {
                    extras.putExtra(parts[0], value.startsWith("@")
                            ? new String(Files.readAllBytes(new File(value.substring(1)).toPath()), StandardCharsets.UTF_8)
                            : value);
                } else if ("bool".equals(parts[1])) {
                    extras.putExtra(parts[0], Boolean.parseBoolean(value));
                } else {
                    extras.putExtra(parts[0], Integer.parseInt(value));
                }
                break;
            }
            case "start": {
                Intent intent = new Intent(extras).setClassName(context, rest);
                extras = new Intent();
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(rest);
                controller = Robolectric.buildActivity(type, intent).setup();
                break;
            }
            case "click":
                find(rest).performClick();
                break;
            case "type": {
                String[] parts = rest.split("\\s+", 2);
                EditText field = (EditText) find(parts[0]);
                field.requestFocus();
                field.setText(parts.length > 1 ? parts[1] : "");
                break;
            }
            case "ime": {
                TextView field = (TextView) find(rest);
                field.onEditorAction(field.getImeOptions() & android.view.inputmethod.EditorInfo.IME_MASK_ACTION);
                break;
            }
            case "back":
                controller.get().onBackPressed();
                break;
            case "wait":
                waitFor(Long.parseLong(rest));
                break;
            case "dump":
                for (String view : visible()) {
                    System.out.println("  " + view);
                }
                break;
            case "shot":
                shot(rest);
                break;
            default:
                throw new IllegalArgumentException("unknown step " + words[0]);
        }
        waitFor(0);
    }

    /** Runs the main looper, and lets background work come back to it, for up to ms. */
    private void waitFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(ms > 0 ? 50 : 0);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Prints the lines of the screen that changed, and the result once the activity finished. */
    private void report() {
        List<String> now = visible();
        for (String line : screen) {
            if (!now.contains(line)) {
                System.out.println("  - " + line);
            }
        }
        for (String line : now) {
            if (!screen.contains(line)) {
                System.out.println("  + " + line);
            }
        }
        screen = now;
        if (controller != null && controller.get().isFinishing()) {
            Activity activity = controller.get();
            System.out.println("  finished: result " + shadowOf(activity).getResultCode());
            Intent result = shadowOf(activity).getResultIntent();
            Bundle bundle = result == null ? null : result.getExtras();
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    System.out.println("  result " + key + " = " + bundle.get(key));
                }
            }
            controller = null;
        }
    }

    /** The shown windows, topmost first. */
    @SuppressWarnings("unchecked")
    private static List<View> windows() {
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            List<View> roots = new ArrayList<View>((List<View>) views.get(instance));
            Collections.reverse(roots);
            List<View> shown = new ArrayList<View>();
            for (View root : roots) {
                if (root.getWindowVisibility() == View.VISIBLE && root.getVisibility() == View.VISIBLE) {
                    shown.add(root);
                }
            }
            return shown;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private View find(String target) {
        boolean byText = target.startsWith("\"");
        String text = byText ? target.substring(1, target.length() - 1) : null;
        int id = byText ? 0 : context.getResources().getIdentifier(target, "id", context.getPackageName());
        for (View root : windows()) {
            View found = find(root, id, text);
            if (found != null) {
                return found;
            }
        }
        throw new IllegalArgumentException("no visible view " + target);
    }

    private static View find(View view, int id, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (text == null ? view.getId() == id
                : (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
                        || text.equals(String.valueOf(view.getContentDescription()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private List<String> visible() {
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
            line.append(" #").append((view.getId() >>> 24) != 0
                    ? context.getResources().getResourceEntryName(view.getId()) : String.valueOf(view.getId()));
        }
        boolean worth = view.getId() > 0 && !(view instanceof ViewGroup);
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text.length() > 0) {
                line.append(" \"").append(text.toString().replace("\n", "\\n")).append('"');
                worth = true;
            }
            if (hint != null && hint.length() > 0) {
                line.append(" hint \"").append(hint).append('"');
                worth = true;
            }
            if (((TextView) view).getError() != null) {
                line.append(" error \"").append(((TextView) view).getError()).append('"');
            }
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

    /** Draws the shown windows, bottom first, into a PNG. */
    private void shot(String file) throws Exception {
        List<View> roots = windows();
        Collections.reverse(roots);
        View base = roots.get(0);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, base.getWidth()), Math.max(1, base.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        for (View root : roots) {
            canvas.save();
            canvas.translate((base.getWidth() - root.getWidth()) / 2f, (base.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restore();
        }
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("  wrote " + file);
    }
}
