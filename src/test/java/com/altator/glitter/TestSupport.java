package com.altator.glitter;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import com.squareup.picasso.PicassoProvider;

import butterknife.internal.DebouncingOnClickListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import themeserver.ThemeServer;

/**
 * What the tests share: one theme server stand-in for the whole run, on a copy of the sample data,
 * with the app pointed at it, and ways to let the main looper run.
 */
public final class TestSupport {
    private static ThemeServer server;
    private static File dataDir;

    private TestSupport() {
    }

    /** Starts the stand-in once; the app's addresses then lead to it. */
    public static synchronized ThemeServer server() throws IOException {
        if (server == null) {
            dataDir = Files.createTempDirectory("themeserver").toFile();
            copy(new File("stubs/themeserver/data").toPath(), dataDir.toPath());
            server = new ThemeServer(dataDir);
            server.start(0);
            System.setProperty("glitter.server", "http://127.0.0.1:" + server.getPort());
        }
        return server;
    }

    /**
     * Starts the app as Android would: the manifest's Picasso provider first (Robolectric creates
     * no providers itself), then MainActivity. With onboarded, it is not the first start.
     */
    public static ActivityController<MainActivity> startApp(boolean onboarded) throws Exception {
        server();
        Robolectric.setupContentProvider(PicassoProvider.class);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("was_onboarding", onboarded).commit();
        // ButterKnife's click debouncer is static: a test that ended between a click and the looper
        // run that re-enables it would leave every bound click of later tests dropped.
        Field debounce = DebouncingOnClickListener.class.getDeclaredField("enabled");
        debounce.setAccessible(true);
        debounce.setBoolean(null, true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    public static File dataDir() {
        return dataDir;
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Runs the main looper until the condition holds; network replies arrive on other threads. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The visible views under root, one a line, with their ids and texts. */
    public static String describe(View root) {
        StringBuilder out = new StringBuilder();
        describe(root, 0, out);
        return out.toString();
    }

    private static void describe(View view, int depth, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        String id = view.getId() != View.NO_ID ? view.getResources().getResourceEntryName(view.getId()) : null;
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
        if (id != null || (text != null && text.length() > 0)) {
            out.append("  ".repeat(depth)).append(view.getClass().getSimpleName());
            if (id != null) {
                out.append(" #").append(id);
            }
            if (text != null && text.length() > 0) {
                out.append(" \"").append(text).append('"');
            }
            out.append('\n');
            depth++;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), depth, out);
            }
        }
    }
}
