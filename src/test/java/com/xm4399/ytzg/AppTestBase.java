package com.xm4399.ytzg;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.os.Bundle;
import android.view.View;

import com.ssjj.fnsdk.core.SsjjFNSDK;
import com.xm4399.ytzg.modules.login.SsjjFN.SsjjFNLoginActivity;
import com.xm4399.ytzg.plat.PlatMgr;
import com.xm4399.ytzg.utils.FileUtil;
import com.xm4399.ytzg.utils.GamingUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import updateserver.UpdateServer;

/**
 * Runs the app as one process per test: static state that a real process would start without is
 * reset first. Serves update data with the update-server stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected final Application app = RuntimeEnvironment.getApplication();
    protected final Host host = new Host();
    protected UpdateServer server;

    @Before
    public void newProcess() {
        ReflectionHelpers.setStaticField(HotPatchMgr.class, "instance", null);
        TopicMgr.getInstance().dispose();
        GamingUtil.setCurrentActivity(null);
        Config.useBackupServer = false;
        PlatMgr.accountInfo = null;
        PlatMgr.startUpUrlQuery = "";
        ReflectionHelpers.setStaticField(Settings.class, "markedContinueGameOnLowDevice", false);
        ReflectionHelpers.setStaticField(MainActivity.class, "mActivity", null);
        ReflectionHelpers.setStaticField(SsjjFNSDK.class, "instance", null);
        MyApplication.init(app);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Sets the FNPID meta-data, as a platform build's manifest does. */
    protected void setPlatId(int platId) {
        Bundle metaData = new Bundle();
        metaData.putInt("com.ssjj.fnsdk.FNPID", platId);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
    }

    protected static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    /** uri::md5::size lines for name, content pairs. */
    protected static String versionList(String... files) throws Exception {
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < files.length; i += 2) {
            list.append(files[i]).append("::").append(md5(files[i + 1])).append("::")
                    .append(files[i + 1].getBytes(StandardCharsets.UTF_8).length).append("\n");
        }
        return list.toString();
    }

    protected static String manifest(String version, String patchURL) {
        return "{\"version\": " + version + ", \"entryPage\": \"index.html\", \"versionFileURI\": \"/version.list\", "
                + "\"patchURL\": \"" + patchURL + "\", \"backupPatchURL\": \"" + patchURL + "\"}";
    }

    /** The game as installed locally at version, with the given name, content pairs. */
    protected void installLocal(String version, String... files) throws Exception {
        for (int i = 0; i < files.length; i += 2) {
            FileUtil.saveTextFile(new File(Config.LOCAL_BIN_DIR, files[i]), files[i + 1]);
        }
        FileUtil.saveTextFile(Config.localVersionListFile, versionList(files));
        FileUtil.saveTextFile(Config.localManifestFile, manifest(version, "https://cdn.example/android_ssjjfn/bin"));
    }

    /**
     * Serves an update at version (extraLines are added to its version list as they are) and
     * points the app's debug site at it.
     */
    protected void serve(String version, String extraLines, String... files) throws Exception {
        File root = tmp.newFolder();
        server = new UpdateServer(root, 0);
        String patchURL = server.getURL() + "/android_ssjjfn/bin";
        for (int i = 0; i < files.length; i += 2) {
            FileUtil.saveTextFile(new File(root, "android_ssjjfn/bin/" + files[i]), files[i + 1]);
        }
        FileUtil.saveTextFile(new File(root, "android_ssjjfn/bin/version.list"), versionList(files) + extraLines);
        FileUtil.saveTextFile(new File(root, "android_ssjjfn/manifest.json"), manifest(version, patchURL));
        Settings.saveDebugSetting(app, false, "", true, server.getURL(), false, "");
    }

    /** Launches MainActivity and taps 允许 on its permission request. */
    protected MainActivity startAndGrant() {
        MainActivity main = host.launch(MainActivity.class, null);
        assertTrue(host.runUntil(() -> shadowOf(main).getLastRequestedPermission() != null, 10_000));
        host.grantPermissions();
        return main;
    }

    /** Opens the login screen as Android starts it, with the game installed. */
    protected SsjjFNLoginActivity openLoginScreen() throws Exception {
        installLocal("1000", "index.html", "<html></html>");
        return host.launch(SsjjFNLoginActivity.class, null);
    }

    /** Whether the view is on screen in the activity in front. */
    protected boolean shown(int id) {
        View view = host.current.findViewById(id);
        return view != null && view.isShown();
    }

    /** What the log holds under tag, a line a call. */
    protected static String logs(String tag) {
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            text.append(item.msg).append("\n");
        }
        return text.toString();
    }

    /** Taps a dialog button; the dialog handles it on the main looper. */
    protected void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        host.step();
    }

    /** The shown alert dialog whose message holds text, or null. */
    protected static AlertDialog dialogWith(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()
                    && String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains(text)) {
                return (AlertDialog) d;
            }
        }
        return null;
    }
}
