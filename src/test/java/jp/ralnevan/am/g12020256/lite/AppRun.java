/*
 * Reads a script line by line, turns each line into one Host action, and prints the line followed
 * by the events Host.settle collects after it. Placeholders are filled before dispatch: ${server}
 * with the platform's base URL, ${browser} and ${page} with where browsing ends from the last
 * opened browser URL or from the front web view's URL. After the last line the window is saved as
 * a PNG and the platform server is stopped.
 */
package jp.ralnevan.am.g12020256.lite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: builds MainActivity under Robolectric, plays the host's part for each line of the
 * file named by -Dinput, and prints what the app shows or sends back. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingWebView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

    @Test
    public void run() throws Exception {
        String input = System.getProperty("input");
        // An unset, empty, or still literal ${...} property means no file was given, and all three
        // are refused.
        if (input == null || input.isEmpty() || input.startsWith("${")) {
            throw new IllegalArgumentException("give the input file with -Dinput=FILE");
        }
        Host host = new Host();
        // What happened while the activity started is printed before the first script line.
        print(host.settle());
        for (String line : Files.readAllLines(new File(input).toPath(), StandardCharsets.UTF_8)) {
            // ${server} is replaced before the blank and comment checks, and trimming lets
            // indented # lines count as comments.
            line = line.trim().replace("${server}", host.platform.baseUrl());
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // The user goes through the stand-in's pages open in the browser or the front web view.
            if (line.contains("${browser}")) {
                line = line.replace("${browser}", host.browser());
                System.out.println("  browser returns: " + line);
            }
            if (line.contains("${page}")) {
                line = line.replace("${page}", host.page());
                System.out.println("  page goes to: " + line);
            }
            perform(host, line);
            print(host.settle());
        }
        screenshot(host.activity().getWindow().getDecorView(), new File("target/app-run.png"));
        host.platform.stop();
    }

    /**
     * Tries the commands in a fixed order by prefix; a line starting with { is sent as a bridge
     * message, and anything unmatched is only reported.
     */
    private static void perform(Host host, String line) {
        if (line.startsWith("{")) {
            host.message(line);
        } else if (line.startsWith("tap ")) {
            if (!host.tap(line.substring(4).trim())) {
                System.out.println("  nothing to tap in the front window");
            }
        } else if (line.startsWith("pick ")) {
            if (!host.pick(line.substring(5).trim())) {
                System.out.println("  no such list row in the front window");
            }
        } else if (line.equals("back")) {
            if (!host.back()) {
                System.out.println("  no dialog to go back from");
            }
        } else if (line.startsWith("navigate ")) {
            host.navigate(line.substring(9).trim());
        } else if (line.startsWith("intent ")) {
            host.intent(line.substring(7).trim());
        } else if (line.startsWith("versions ")) {
            // Takes two words, e.g. "versions 1.0 2.0" calls setLatestVersion("1.0", "2.0"); with
            // one word, versions[1] throws ArrayIndexOutOfBoundsException, as auth does.
            String[] versions = line.substring(9).trim().split("\\s+");
            host.platform.setLatestVersion(versions[0], versions[1]);
        } else if (line.equals("away")) {
            host.away();
        } else if (line.equals("fail")) {
            host.fail();
        } else if (line.startsWith("auth ")) {
            String[] hostAndRealm = line.substring(5).trim().split("\\s+");
            host.auth(hostAndRealm[0], hostAndRealm[1]);
        } else if (line.startsWith("type ")) {
            host.type(line.substring(5).trim().split("\\s+"));
        } else if (line.startsWith("confirm ")) {
            host.confirm(line.substring(8).trim());
        } else if (line.startsWith("push")) {
            // key=value pairs; a '+' in a value stands for a space.
            List<String> extras = new ArrayList<String>();
            // Example: "push title=Hi+there n=3" gives the extras title "Hi there" and n "3"; a
            // pair with no '=' or with '=' first is skipped, so a bare push sends none.
            for (String pair : line.substring(4).trim().split("\\s+")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    extras.add(pair.substring(0, eq));
                    extras.add(pair.substring(eq + 1).replace('+', ' '));
                }
            }
            host.push(extras.toArray(new String[0]));
        } else {
            System.out.println("  unknown line");
        }
    }

    private static void print(Iterable<String> events) {
        for (String event : events) {
            System.out.println("  " + event);
        }
    }

    private static void screenshot(View decor, File file) throws Exception {
        // Each side is at least 1 because createBitmap rejects zero sizes, which a window that was
        // never laid out reports.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()),
                Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }
}
