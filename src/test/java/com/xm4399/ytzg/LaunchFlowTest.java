/*
 * Covers MainActivity's start from the reset state AppTestBase gives: the splash and permission
 * request, the first-run copy of the bundled game, the denial paths, the low-RAM notice, the topic
 * picture and the platform settings chosen by FNPID meta-data. Activities go through Host, and the
 * flow is driven with step or runUntil because most of it is posted or runs on background threads.
 * A newProcess call mid-test acts as a second app start that keeps files and preferences.
 */
package com.xm4399.ytzg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.xm4399.ytzg.modules.DeviceNotSupportActivity;
import com.xm4399.ytzg.modules.login.SsjjFN.SsjjFNLoginActivity;
import com.xm4399.ytzg.plat.PlatMgr;
import com.xm4399.ytzg.utils.AssetUtil;
import com.xm4399.ytzg.utils.FileUtil;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Jobs 1-4, 7-9: permission gate, splash, low-end notice, first-run install, topic, platform settings, pre-init. */
public class LaunchFlowTest extends AppTestBase {

    /**
     * Both permissions must come in one request, in this order; the list comparison is ordered.
     */
    private static final String[] PERMS = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE"};

    @Test
    public void splashOnBlackFadesThenAsksForBothPermissions() {
        // Before any looper step, the splash is shown on black and the window uses short-edge
        // cutout mode.
        MainActivity main = host.launch(MainActivity.class, null);
        View splash = main.findViewById(R.id.splash);
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals(0xFF000000, ((ColorDrawable) splash.getBackground()).getColor());
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                main.getWindow().getAttributes().layoutInDisplayCutoutMode);
        // One 50 ms step is too early for the request; when the request comes, the splash is
        // hidden.
        host.step();
        assertNull(shadowOf(main).getLastRequestedPermission());
        assertTrue(host.runUntil(() -> shadowOf(main).getLastRequestedPermission() != null, 10_000));
        assertEquals(View.INVISIBLE, splash.getVisibility());
        assertEquals(List.of(PERMS), List.of(shadowOf(main).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void grantInstallsBundledGameWithProgressThenChecksForPatch() throws Exception {
        // Serving version 1000 with the bundled index.html gives the post-install patch check a
        // server to reach.
        serve("1000", "", "index.html", AssetUtil.readTextFile(app, "game/index.html"));
        MainActivity main = host.launch(MainActivity.class, null);
        // Records every tip text, so the 100% install message can be checked after the flow has
        // reached login.
        List<String> tips = new ArrayList<>();
        ((TextView) main.findViewById(R.id.tipField)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) { tips.add(s.toString()); }
        });
        assertTrue(host.runUntil(() -> shadowOf(main).getLastRequestedPermission() != null, 10_000));
        host.grantPermissions();
        assertTrue(host.runUntil(() -> host.current instanceof SsjjFNLoginActivity, 20_000));
        assertTrue(tips.contains("游戏首次运行，正在初始化资源 100%（不消耗流量）"));
        // The bundled index.html, version list and manifest are copied unchanged, and the patch
        // temp folder exists.
        assertEquals(AssetUtil.readTextFile(app, "game/index.html"), FileUtil.readToString(new File(Config.LOCAL_BIN_DIR, "index.html")));
        assertEquals(AssetUtil.readTextFile(app, "version.list"), FileUtil.readToString(Config.localVersionListFile));
        assertEquals(AssetUtil.readTextFile(app, "manifest.json"), FileUtil.readToString(Config.localManifestFile));
        assertTrue(Config.PATCH_TEMP_DIR.isDirectory());
    }

    @Test
    public void onlyANewerBundledVersionCopiesAgain() throws Exception {
        // With 1000 installed, nothing is copied within about 300 ms of looper time; with 999
        // installed after a restart, the bundled game is copied. The two runs bracket the bundled
        // version.
        installLocal("1000", "old.txt", "old");
        startAndGrant();
        host.runUntil(() -> false, 300);
        assertFalse(new File(Config.LOCAL_BIN_DIR, "index.html").exists());

        newProcess();
        installLocal("999", "old.txt", "old");
        host.launch(MainActivity.class, null);
        assertTrue(host.runUntil(() -> new File(Config.LOCAL_BIN_DIR, "index.html").exists(), 10_000));
    }

    @Test
    public void denialAsksAgainAndADeclinedRationaleOffersToReauthorise() {
        // Rationale allowed: the explanation's negative button leads to a re-authorise question,
        // whose positive button shows the notice before the system prompt.
        startAndGrantNot(true);
        AlertDialog rationale = dialogWith("当前无法开始游戏");
        assertNotNull(rationale);
        click(rationale, AlertDialog.BUTTON_NEGATIVE);
        AlertDialog again = dialogWith("是否重新进行授权");
        click(again, AlertDialog.BUTTON_POSITIVE);
        assertNotNull(dialogWith("请在即将弹出的权限确认框中点击“允许”按钮"));
    }

    @Test
    public void permanentDenialSendsToSettingsAndRechecksOnReturn() {
        // Rationale refused: the positive button sends a componentless settings intent to
        // Host.external. Granting the permissions and then delivering that intent's result, as on
        // return from settings, makes the app check again and go on to install.
        MainActivity main = startAndGrantNot(false);
        AlertDialog dialog = dialogWith("到设置界面开启权限后才能进入游戏哦");
        assertEquals("退出游戏", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent settings = host.external.get(host.external.size() - 1);
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        shadowOf(app).grantPermissions(PERMS);
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);
        assertTrue(host.runUntil(() -> Config.localManifestFile.exists(), 10_000));
    }

    /** Denies the first request; with canAskAgain the system would let the app explain and ask again. */
    private MainActivity startAndGrantNot(boolean canAskAgain) {
        MainActivity main = host.launch(MainActivity.class, null);
        assertTrue(host.runUntil(() -> shadowOf(main).getLastRequestedPermission() != null, 10_000));
        // Set after the request and before the denial, so the app reads them while handling the
        // result; the step then runs what it posts.
        for (String perm : PERMS) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(perm, canAskAgain);
        }
        host.denyPermissions();
        host.step();
        return main;
    }

    @Test
    public void lowEndNoticeContinuesIntoGameAndIsSkippedAfterTwoChoices() {
        // Low-RAM device: each of two starts shows the notice, and Continue returns to the live
        // MainActivity, which Host reuses through onNewIntent. The choices are remembered even
        // though newProcess clears the markedContinueGameOnLowDevice flag, so the third start
        // stays on MainActivity.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setIsLowRamDevice(true);
        for (int run = 0; run < 2; run++) {
            newProcess();
            host.launch(MainActivity.class, null);
            host.step();
            assertTrue(host.current instanceof DeviceNotSupportActivity);
            host.current.findViewById(R.id.btnContinue).performClick();
            host.step();
            assertTrue(host.current instanceof MainActivity);
            assertFalse(host.current.isFinishing());
        }
        newProcess();
        MainActivity main = host.launch(MainActivity.class, null);
        host.step();
        assertTrue(host.current == main && !main.isFinishing());
    }

    @Test
    public void topicPictureFromLocalManifestElseBg() throws Exception {
        // With no local manifest the topic falls back to bg; once the manifest names t/topic.png
        // and that file holds an image, MainActivity shows something else.
        ImageView view = new ImageView(app);
        TopicMgr.getInstance().checkToUpdate(view);
        assertEquals(R.drawable.bg, shadowOf(view.getDrawable()).getCreatedFromResId());

        FileUtil.saveTextFile(Config.localManifestFile, "{\"version\": 1, \"topic\": \"t/topic.png\"}");
        File topic = new File(Config.LOCAL_BIN_DIR, "t/topic.png");
        topic.getParentFile().mkdirs();
        try (java.io.InputStream in = app.getAssets().open("bin/Data/splash.png")) {
            java.nio.file.Files.copy(in, topic.toPath());
        }
        MainActivity main = host.launch(MainActivity.class, null);
        ImageView shown = main.findViewById(R.id.topicImgView);
        assertNotEquals(R.drawable.bg, shadowOf(shown.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void platSettingsFollowFnpidAndPlatFile() {
        // Without FNPID the default platform applies. setPlatId changes only the meta-data, so
        // MyApplication.init must run again to read it: 176 clears needSplash and isOriPack and
        // sets splashBGColor, and 156 sets needCountProductCount.
        assertTrue(PlatMgr.needSplash && Config.isOriPack && !PlatMgr.needPreinitPlatSDK);
        assertEquals("default", Config.platFlag);
        setPlatId(176);
        MyApplication.init(app);
        assertFalse(PlatMgr.needSplash || Config.isOriPack);
        assertEquals(0xFFF7F7F7, PlatMgr.splashBGColor);
        setPlatId(156);
        MyApplication.init(app);
        assertTrue(PlatMgr.needCountProductCount);
    }

    @Test
    public void preinitPathHidesMainOpensSdkInitThenResumesFlow() {
        // With 132 the main view starts hidden while a login activity with isPreinitSDK is
        // launched second; by the permission request that activity is finishing and the main view
        // is shown.
        setPlatId(132);
        MainActivity main = host.launch(MainActivity.class, null);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.mainRootView).getVisibility());
        assertTrue(host.runUntil(() -> shadowOf(main).getLastRequestedPermission() != null, 10_000));
        Activity login = host.launched.get(1);
        assertTrue(login instanceof SsjjFNLoginActivity && login.getIntent().getBooleanExtra("isPreinitSDK", false));
        assertTrue(login.isFinishing());
        assertEquals(View.VISIBLE, main.findViewById(R.id.mainRootView).getVisibility());
    }

    @Test
    public void yybBuildWithoutYsdkRunsAndOnlyADuplicateOfTheLiveOneFinishes() {
        // With 166 a second MainActivity finishes itself while the first is live; once the first
        // is finished and destroyed by step, a new one stays.
        setPlatId(166);
        MainActivity first = host.launch(MainActivity.class, null);
        assertNotNull(shadowOf(first).getLastRequestedPermission());
        MainActivity second = host.launch(MainActivity.class, null);
        assertTrue(second.isFinishing());
        assertFalse(first.isFinishing());
        first.finish();
        host.step();
        MainActivity later = host.launch(MainActivity.class, null);
        assertFalse(later.isFinishing());
    }
}
