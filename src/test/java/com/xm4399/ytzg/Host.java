package com.xm4399.ytzg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests and the start: starts the activities the app asks for
 * (an intent for a live singleTask or REORDER_TO_FRONT activity reaches it through onNewIntent),
 * ends finished ones, grants permissions as a user taps 允许, and runs the main looper while the
 * app's background threads work. Intents for other apps are kept in {@link #external}.
 */
public class Host {

    public final List<ActivityController<? extends Activity>> live = new ArrayList<>();
    public final List<Intent> external = new ArrayList<>();
    public Activity current;
    public final List<Activity> launched = new ArrayList<>();
    /** Told of each activity once it is set up (the start prints it). */
    public java.util.function.Consumer<Activity> onLaunched;

    public <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        live.add(controller);
        controller.setup();
        current = controller.get();
        launched.add(current);
        if (onLaunched != null) {
            onLaunched.accept(current);
        }
        return controller.get();
    }

    public boolean opened(Class<? extends Activity> cls) {
        for (Activity activity : launched) {
            if (cls.isInstance(activity)) {
                return true;
            }
        }
        return false;
    }

    /** Grants every permission requested last and hands the result to the asking activity. */
    public void grantPermissions() {
        String[] perms = shadowOf(current).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
        answer(PackageManager.PERMISSION_GRANTED);
    }

    /** Denies the last request. */
    public void denyPermissions() {
        answer(PackageManager.PERMISSION_DENIED);
    }

    private void answer(int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(current).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, result);
        current.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Runs the looper (50 ms of app time per step) until cond holds; false after about timeoutMs. */
    public boolean runUntil(BooleanSupplier cond, long timeoutMs) {
        long end = System.nanoTime() + timeoutMs * 1_000_000L;
        while (!cond.getAsBoolean()) {
            if (System.nanoTime() > end) {
                return false;
            }
            step();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        return true;
    }

    public void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            start(intent);
        }
        for (ActivityController<? extends Activity> c : new ArrayList<>(live)) {
            if (c.get().isFinishing()) {
                live.remove(c);
                c.pause().stop().destroy();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        if (intent.getComponent() == null) {
            external.add(intent);
            return;
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            for (ActivityController<? extends Activity> c : live) {
                boolean reuse = cls == MainActivity.class || (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0;
                if (c.get().getClass() == cls && !c.get().isFinishing() && reuse) {
                    c.newIntent(intent);
                    current = c.get();
                    return;
                }
            }
            launch(cls, intent);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}
