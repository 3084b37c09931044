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
import android.view.View;

import com.quatalor.standin.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plays the host's part: starts the stand-in server, then runs the steps of the script named by
 * the system property runner.script, one a line, printing what changes on screen. A start, not a
 * test: it asserts nothing. README.md lists the steps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Runner {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One Driver serves every step, so what a "start" opens stays in place for the lines that
     * follow.
     */
    private final Driver driver = new Driver();
    /**
     * Gathers the "extra" lines; "start" hands it to the driver and then swaps in an empty Intent.
     */
    private Intent extras = new Intent();
    /**
     * The visible lines after the last step. It starts empty, so the first report prints every
     * line with "+".
     */
    private List<String> screen = new ArrayList<String>();

    /** Where the device is: the first place the stand-in server knows. */
    public static void placeDevice(Context context) {
        // The shadow LocationManager is given this GPS fix, so app code asking for the device
        // location gets it. It is public and static because AutofillFlowTest places the device the
        // same way.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(-33.8688);
        location.setLongitude(151.2093);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void run() throws Exception {
        StandInServer server = standIn.server;
        System.out.println("stand-in server " + server.getUrl() + ", profile links fillr-profile://" + server.getHttpsHost() + "/profiles/NAME");
        placeDevice(context);
        // If runner.script is unset, FileReader is given null and throws NullPointerException
        // before any step runs.
        BufferedReader script = new BufferedReader(new FileReader(System.getProperty("runner.script")));
        String line;
        while ((line = script.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // {https} stands for the stand-in's HTTPS host, which gets a free port.
            line = line.replace("{https}", server.getHttpsHost());
            System.out.println("> " + line);
            // A failing step prints "!" and the exception, and the script goes on; report() still
            // runs, so anything the step changed before failing is shown.
            try {
                step(line);
            } catch (Exception e) {
                System.out.println("! " + e);
            }
            report();
        }
    }

    private void step(String line) throws Exception {
        // Splits only at the first run of spaces: "type f_txt_signup_email jane doe" gives the
        // command "type" and the rest "f_txt_signup_email jane doe".
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "extra": {
                // Format is "extra NAME TYPE VALUE". With a limit of 3 the value may hold spaces,
                // and a missing TYPE throws ArrayIndexOutOfBoundsException, which run() reports. A
                // string value written as "@page.json" is read from that file as UTF-8.
                String[] parts = rest.split("\\s+", 3);
                String value = parts.length > 2 ? parts[2] : "";
                if ("string".equals(parts[1])) {
                    extras.putExtra(parts[0], value.startsWith("@")
                            ? new String(Files.readAllBytes(new File(value.substring(1)).toPath()), StandardCharsets.UTF_8)
                            : value);
                } else if ("bool".equals(parts[1])) {
                    // parseBoolean returns true only for "true" in any case; every other word
                    // gives false.
                    extras.putExtra(parts[0], Boolean.parseBoolean(value));
                } else {
                    // Every TYPE other than "string" and "bool" is read as an int, so a value that
                    // is not a number throws NumberFormatException.
                    extras.putExtra(parts[0], Integer.parseInt(value));
                }
                break;
            }
            case "start": {
                // Format is "start CLASS [URI]", where CLASS is a fully qualified class name
                // loaded by Class.forName. The data URI is set only when one follows the class
                // name.
                String[] parts = target(rest);
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(parts[0]);
                if (parts[1].length() > 0) {
                    extras.setData(android.net.Uri.parse(parts[1]));
                }
                driver.start(type, extras);
                // A new Intent, so extras given before this start do not carry into the next one.
                extras = new Intent();
                break;
            }
            case "click":
                driver.click(rest);
                break;
            case "link": {
                String[] parts = target(rest);
                // Format is "link TARGET TEXT"; quote marks are taken out of the link text but
                // left on the target.
                driver.link(parts[0], parts[1].replace("\"", ""));
                break;
            }
            case "longclick":
                driver.longClick(rest);
                break;
            case "type": {
                String[] parts = target(rest);
                driver.type(parts[0], parts[1]);
                break;
            }
            case "ime":
                driver.ime(rest);
                break;
            case "back":
                driver.back();
                break;
            case "wait":
                // "wait MS" takes the time in milliseconds as a long.
                driver.waitFor(Long.parseLong(rest));
                break;
            case "dump":
                // Prints every visible line, whether or not it changed; report() still prints the
                // diff afterwards.
                for (String view : driver.visible()) {
                    System.out.println("  " + view);
                }
                break;
            case "shot":
                shot(rest);
                break;
            default:
                // run() catches this, so a misspelt command prints "!" and the script continues.
                throw new IllegalArgumentException("unknown step " + words[0]);
        }
    }

    /** The target at the start of the words, quoted or not, and the words after it. */
    private static String[] target(String words) {
        // A quoted target ends after its closing quote, and the quotes are kept. For "\"First
        // name\" Jane", indexOf finds the quote at 11, so end is 12, giving {"\"First name\"",
        // "Jane"}. An unquoted target ends at the first space. With no closing quote, or no space,
        // end is 0 or less and the whole string is the target.
        int end = words.startsWith("\"") ? words.indexOf('"', 1) + 1 : words.indexOf(' ');
        if (end <= 0) {
            return new String[] {words, ""};
        }
        return new String[] {words.substring(0, end), words.substring(end).trim()};
    }

    /** Prints the lines of the screen that changed, the result once the activity finished, and other apps started. */
    private void report() {
        // The diff uses contains(), so a line shown twice counts once. Removed lines print before
        // added ones.
        List<String> now = driver.visible();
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
        // Each finished activity prints its result code and every extra of its result Intent. The
        // list is then cleared, so each activity is reported once.
        for (Activity done : driver.finished) {
            System.out.println("  finished " + done.getClass().getSimpleName() + ": result " + shadowOf(done).getResultCode());
            Intent result = shadowOf(done).getResultIntent();
            Bundle bundle = result == null ? null : result.getExtras();
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    System.out.println("  result " + key + " = " + bundle.get(key));
                }
            }
        }
        driver.finished.clear();
        // Intents sent outside the app are also printed once and then cleared.
        for (Intent started : driver.outside) {
            System.out.println("  started outside the app: " + started.getAction() + " " + started.getData());
        }
        driver.outside.clear();
    }

    /** Draws the shown windows, bottom first, into a PNG. */
    private void shot(String file) throws Exception {
        List<View> roots = driver.windows();
        // Reversed so the bottom window is drawn first and sizes the bitmap. With no windows,
        // get(0) throws, and run() reports it.
        Collections.reverse(roots);
        View base = roots.get(0);
        // Bitmap.createBitmap rejects a width or height of zero, so a view that has not been laid
        // out still gets a 1x1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, base.getWidth()), Math.max(1, base.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        for (View root : roots) {
            canvas.save();
            // Centres each window on the base. For a 1080x1920 base and an 800x600 dialog the
            // offset is (140, 660).
            canvas.translate((base.getWidth() - root.getWidth()) / 2f, (base.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
            canvas.restore();
        }
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("  wrote " + file);
    }
}
