/*
 * Checks the start-up patch flow against a local update server. The set-up installs version 1000
 * with a.txt=A and b.txt=B. Each test serves a manifest and version list, starts MainActivity,
 * grants permissions and runs the looper until login, a dialog or the patch screen appears. A
 * newProcess call mid-test repeats the launch with statics reset while files and saved settings
 * stay, and setNetwork sets what ConnectivityManager reports.
 */
package com.xm4399.ytzg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.xm4399.ytzg.modules.hotpatch.HotPatchActivity;
import com.xm4399.ytzg.modules.login.SsjjFN.SsjjFNLoginActivity;
import com.xm4399.ytzg.utils.FileUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;

/** Jobs 5 and 6: the hot-patch check and download against the update-server stand-in. */
public class HotPatchTest extends AppTestBase {

    @Before
    public void installed() throws Exception {
        installLocal("1000", "a.txt", "A", "b.txt", "B");
    }

    private String local(String uri) {
        return FileUtil.readToString(new File(Config.LOCAL_BIN_DIR, uri));
    }

    /**
     * Connected gives an active network of that type; otherwise the active network is null.
     */
    private void setNetwork(int type, boolean connected) {
        NetworkInfo info = connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED) : null;
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    @Test
    public void sameVersionWithoutAbnormalFilesGoesToLogin() throws Exception {
        // Same version and same files, so start-up ends at login.
        serve("1000", "", "a.txt", "A", "b.txt", "B");
        startAndGrant();
        assertTrue(host.runUntil(() -> host.current instanceof SsjjFNLoginActivity, 10_000));
    }

    @Test
    public void newerVersionPatchesChangedFilesOnlyInsideTheFolderThenOpensLogin() throws Exception {
        // a.txt changes, c/d.txt is new and the extra line names a path outside bin. The expected
        // total of 3 is a.txt's 2 bytes plus c/d.txt's 1, so unchanged b.txt and the escaping
        // entry are not counted.
        serve("1001", "../escape.txt::" + md5("x") + "::1\n", "a.txt", "A2", "b.txt", "B", "c/d.txt", "D");
        startAndGrant();
        assertTrue(host.runUntil(() -> host.current instanceof SsjjFNLoginActivity, 10_000));
        assertEquals(3f, HotPatchMgr.getInstance().totalPatchSize, 0f);
        // launched[0] is MainActivity, so index 1 is the patch screen.
        HotPatchActivity patch = (HotPatchActivity) host.launched.get(1);
        assertEquals("正在更新资源，请勿关闭游戏 100.0%", ((TextView) patch.findViewById(R.id.progressLabel)).getText().toString());
        assertEquals("A2", local("a.txt"));
        assertEquals("D", local("c/d.txt"));
        // The ../ entry must not be written beside the temp folder, and the local manifest and
        // version list now match the served ones.
        assertFalse(new File(Config.PATCH_TEMP_DIR.getParentFile(), "escape.txt").exists());
        assertEquals("1001", new GameManifest(FileUtil.readToString(Config.localManifestFile)).version);
        assertTrue(FileUtil.readToString(Config.localVersionListFile).contains("c/d.txt::"));
    }

    @Test
    public void largePatchOnMobileWaitsForConfirmButOnWifiOpensAtOnce() throws Exception {
        // The extra entry claims 15,000,000 bytes, so the patch is 15,000,002 bytes, about 14.3
        // MiB, shown as 14M; without Wi-Fi set, a confirm button must be tapped first.
        serve("1001", "big.bin::" + md5("") + "::15000000\n", "a.txt", "A2");
        MainActivity main = startAndGrant();
        View confirm = main.findViewById(R.id.btnHotPatchConfirm);
        assertTrue(host.runUntil(() -> confirm.getVisibility() == View.VISIBLE, 10_000));
        assertEquals("有资源需要更新（14M）", ((TextView) main.findViewById(R.id.tipField)).getText().toString());
        confirm.performClick();
        host.step();
        assertTrue(host.opened(HotPatchActivity.class));

        // launched is cleared so opened sees only this run; on Wi-Fi the patch screen opens
        // without confirming.
        newProcess();
        host.launched.clear();
        setNetwork(ConnectivityManager.TYPE_WIFI, true);
        host.launch(MainActivity.class, null);
        assertTrue(host.runUntil(() -> host.opened(HotPatchActivity.class), 10_000));
    }

    @Test
    public void md5MismatchIsNotMovedAndIsDownloadedAgainNextCheck() throws Exception {
        // The list gives a.txt the hash of A2 but the server has no a.txt, so no matching file
        // arrives: local a.txt stays A and its uri goes to the abnormal-files list.
        serve("1001", "a.txt::" + md5("A2") + "::2\n", "b.txt", "B");
        startAndGrant();
        assertTrue(host.runUntil(() -> host.current instanceof SsjjFNLoginActivity, 10_000));
        assertEquals("A", local("a.txt"));
        assertEquals("a.txt\n", FileUtil.readToString(Config.abnormalFileURIsFile));

        // With a correct a.txt served at the same version, the next launch fetches it and deletes
        // the abnormal list.
        stopServer();
        serve("1001", "", "a.txt", "A2", "b.txt", "B");
        newProcess();
        host.launch(MainActivity.class, null);
        assertTrue(host.runUntil(() -> "A2".equals(local("a.txt")), 10_000));
        assertTrue(host.runUntil(() -> !Config.abnormalFileURIsFile.exists(), 10_000));
    }

    @Test
    public void failingPrimaryFallsBackToBackupThenBothFailingOffersRetry() throws Exception {
        serve("1001", "", "a.txt", "A");
        // The debug site points where no manifest exists, so after the primary fails the app sets
        // useBackupServer, and its error dialog names the backup manifest URL and offers retry.
        Settings.saveDebugSetting(app, false, "", true, server.getURL() + "/missing", false, "");
        startAndGrant();
        assertTrue(host.runUntil(() -> dialogWith(app.getString(R.string.tip_manifest_load_error_check)) != null, 20_000));
        assertTrue(Config.useBackupServer);
        AlertDialog dialog = dialogWith("https://cdn-bak.example/android_ssjjfn/manifest.json");
        assertEquals("重试", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        // With the site pointed back at the working server and re-read, retry reaches login.
        Settings.saveDebugSetting(app, false, "", true, server.getURL(), false, "");
        Settings.init(app);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(host.runUntil(() -> host.current instanceof SsjjFNLoginActivity, 10_000));
    }

    @Test
    public void missingVersionListOffersRetryOrExit() throws Exception {
        serve("1001", "", "a.txt", "A");
        // serve made the only folder under the temp root; only its version list is deleted.
        new File(tmp.getRoot().listFiles()[0], "android_ssjjfn/bin/version.list").delete();
        startAndGrant();
        assertTrue(host.runUntil(() -> dialogWith(app.getString(R.string.tip_version_file_load_error_check)) != null, 20_000));
        AlertDialog dialog = dialogWith(app.getString(R.string.tip_version_file_load_error_check));
        assertEquals("退出游戏", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Exit kills the process, and the click's step destroys every finishing activity, leaving
        // none live.
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertTrue(host.live.isEmpty());
    }

    @Test
    public void unparsableManifestStopsAtItsErrorDialog() throws Exception {
        serve("1001", "", "a.txt", "A");
        FileUtil.saveTextFile(new File(tmp.getRoot().listFiles()[0], "android_ssjjfn/manifest.json"), "<html>");
        MainActivity main = startAndGrant();
        assertTrue(host.runUntil(() -> dialogWith("无法解析manifest文件") != null, 10_000));
        // Runs the looper for about half a second so any later step would show; the app must stay
        // on MainActivity with no version-list dialog.
        host.runUntil(() -> false, 500);
        assertTrue(host.current == main && !main.isFinishing());
        assertNull(dialogWith(app.getString(R.string.tip_version_file_load_error_check)));
    }

    @Test
    public void noNetworkOnPatchScreenShowsRetryPanelAndRetryResumes() throws Exception {
        serve("1001", "", "a.txt", "A2");
        // With no active network the patch screen opens with its retry panel; Retry hides the
        // panel at once and, with the network back, finishes the patch.
        setNetwork(ConnectivityManager.TYPE_MOBILE, false);
        startAndGrant();
        assertTrue(host.runUntil(() -> host.current instanceof HotPatchActivity, 10_000));
        View panel = host.current.findViewById(R.id.patchRetryContainer);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("网络不可用", ((TextView) host.current.findViewById(R.id.errorText)).getText().toString());
        setNetwork(ConnectivityManager.TYPE_MOBILE, true);
        host.current.findViewById(R.id.btnRetry).performClick();
        assertEquals(View.INVISIBLE, panel.getVisibility());
        assertTrue(host.runUntil(() -> host.current instanceof SsjjFNLoginActivity, 10_000));
        assertEquals("A2", local("a.txt"));
    }
}
