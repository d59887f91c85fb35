/*
 * Drives the app from launch to the game page, taking Host's current activity as the screen under
 * test and a non-null Bridge.loadedUrl as the sign that the page loaded. start owns the update
 * server for the whole run and stops it even when the launch or the wait throws. report is called
 * both when Host launches a screen and on every poll. It prints and saves only when the pair of
 * activity class and visible texts changes, so each distinct state yields one line and at most one
 * PNG.
 */
package com.xm4399.ytzg;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import pub.devrel.easypermissions.EasyPermissions;
import updateserver.UpdateServer;

/**
 * The README's start: Robolectric stands in for Android. It serves stubs/cdn with the
 * update-server stand-in on 127.0.0.1:8980, points the app's debug-site setting at it (as the
 * debug panel saves it), launches MainActivity as the launcher does, taps 允许 when asked, and runs
 * until the game page is loaded, printing each screen with its visible texts and saving a PNG of
 * each in target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    /**
     * This starts empty, and a signature always holds at least the class name and a colon, so the
     * first screen is always printed.
     */
    private String lastScreen = "";
    /**
     * shots is pre-incremented, so the first file is numbered 01.
     */
    private int shots = 0;

    @Test
    public void start() throws Exception {
        UpdateServer server = new UpdateServer(new File("stubs/cdn"), 8980);
        try {
            Context app = RuntimeEnvironment.getApplication();
            // The setting is saved before launch, so MainActivity reads the local server address
            // on its very first start.
            Settings.saveDebugSetting(app, false, "", true, server.getURL(), false, "");
            // The ACTION_MAIN intent with CATEGORY_LAUNCHER gives MainActivity the same intent a
            // home-screen tap would.
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(app, MainActivity.class.getName());
            final Host host = new Host();
            host.onLaunched = this::report;
            host.launch(MainActivity.class, launcher);
            boolean loaded = host.runUntil(() -> {
                // Permissions are granted only when a request was made and the storage permission
                // is still missing, so later polls do not grant again.
                if (shadowOf(host.current).getLastRequestedPermission() != null
                        && !EasyPermissions.hasPermissions(app, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                    host.grantPermissions();
                }
                report(host.current);
                return Bridge.loadedUrl(host.current) != null;
            }, 120_000);
            System.out.println(loaded ? "game page loaded: " + Bridge.loadedUrl(host.current) : "game page not reached");
        } finally {
            // Stopping the server in finally frees port 8980 for the next run.
            server.stop();
        }
    }

    private void report(android.app.Activity activity) {
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only a dialog that is still showing adds its message; a dismissed latest dialog is
        // ignored.
        if (dialog != null && dialog.isShowing()) {
            texts.append(" [dialog: ").append(shadowOf(dialog).getMessage()).append("]");
        }
        String screen = activity.getClass().getSimpleName() + ":" + texts;
        // An unchanged signature returns before any drawing, so repeated polls save nothing new.
        if (screen.equals(lastScreen)) {
            return;
        }
        lastScreen = screen;
        System.out.println("== " + screen);
        View root = activity.getWindow().getDecorView();
        // A decor view with zero size is not saved as a PNG, but its signature is already
        // recorded, so that state is not captured later unless its texts change.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File dir = new File("target/screens");
            dir.mkdirs();
            // For example, the third capture of SsjjFNLoginActivity is saved as
            // 03-SsjjFNLoginActivity.png.
            File file = new File(dir, String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (java.io.IOException e) {
                // The IOException is wrapped so that a failed write fails the test.
                throw new RuntimeException(e);
            }
        }
    }

    private static void collect(View view, StringBuilder texts) {
        // isShown is false when the view or any ancestor is not visible, so a hidden subtree is
        // skipped entirely.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are left out. Each text is bracketed, in depth-first tree order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append("]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
