/*
 * Drives the login activity under Robolectric against the SDK stub, with a fresh login screen
 * opened before each test. Tests click its buttons, send key events, cut the network or call
 * startGame directly. They advance time with host.step or host.runUntil, then check the visible
 * views, the static PlatMgr account fields, the page the bridge loaded, any dialogs, whether the
 * process was killed, and the analytics lines the stubs logged.
 */
package com.xm4399.ytzg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.ssjj.fnsdk.core.SsjjFNSDK;
import com.xm4399.ytzg.modules.login.SsjjFN.SsjjFNLoginActivity;
import com.xm4399.ytzg.plat.PlatMgr;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 10, 14 and 15: the login screen over the SDK stand-in, exit, analytics. */
public class LoginFlowTest extends AppTestBase {

    /**
     * Reassigned in openLogin before every test, so each test starts on a new screen.
     */
    private SsjjFNLoginActivity login;

    @Before
    public void openLogin() throws Exception {
        login = openLoginScreen();
    }

    @Test
    public void loginShowsCountdownThenStartsTheGamePage() {
        assertTrue(shown(R.id.accountInfoField));
        assertEquals("准备进入游戏", ((TextView) login.findViewById(R.id.accountInfoField)).getText().toString());
        // Traced through the stub SDK, a uid of abcd12345678 gives the name local-abcd, and the
        // query becomes uid=abcd12345678&name=local-abcd because Uri.encode leaves the hyphen as
        // it is.
        assertEquals("uid=" + PlatMgr.accountInfo.uid + "&name=" + Uri.encode(PlatMgr.accountInfo.name), PlatMgr.startUpUrlQuery);
        // The runUntil result is asserted, so a timeout fails here instead of at the URL
        // comparison below.
        assertTrue(host.runUntil(() -> Bridge.loadedUrl(login) != null, 60_000));
        assertEquals("file://" + Config.LOCAL_BIN_DIR + "/index.html?" + PlatMgr.startUpUrlQuery, Bridge.loadedUrl(login));
        assertFalse(shown(R.id.accountInfoField));
    }

    @Test
    public void leavingDuringTheCountdownStartsNoGame() {
        login.finish();
        host.step();
        assertTrue(host.live.isEmpty());
        // The condition never holds, so this can end only when the 6_000 limit runs out, which is
        // long enough for a delayed start to have made a web view.
        host.runUntil(() -> false, 6_000);
        assertNull(Bridge.webView(login));
    }

    @Test
    public void switchAccountReturnsToLoginButtonWhichLogsInAgain() {
        login.findViewById(R.id.btnSwitchAccount).performClick();
        host.step();
        assertTrue(shown(R.id.btnLogin));
        assertNull(PlatMgr.accountInfo);
        login.findViewById(R.id.btnLogin).performClick();
        host.step();
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginProgress).getVisibility());
        assertTrue(shown(R.id.accountInfoField));
        assertNotNull(PlatMgr.accountInfo);
    }

    @Test
    public void failedLoginShowsTheLoginButtonAgain() {
        login.findViewById(R.id.btnSwitchAccount).performClick();
        // With the singleton's context cleared, the stub's login calls onLoginFailed instead of
        // signing in the stored account.
        ReflectionHelpers.setField(SsjjFNSDK.getInstance(), "context", null); // the SDK lost its init
        login.findViewById(R.id.btnLogin).performClick();
        host.step();
        assertTrue(shown(R.id.btnLogin));
        // The progress view must be INVISIBLE, not GONE or VISIBLE.
        assertEquals(View.INVISIBLE, login.findViewById(R.id.loginProgress).getVisibility());
        assertNull(PlatMgr.accountInfo);
    }

    @Test
    public void noNetworkAtGameStartReturnsToLoginButtonWithTip() {
        // The Robolectric shadow then returns null from getActiveNetworkInfo, which the app must
        // treat as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Called directly, so the test does not wait for the countdown.
        login.startGame();
        host.step();
        assertTrue(shown(R.id.btnLogin));
        assertNotNull(dialogWith(app.getString(R.string.tip_no_network_check)));
        assertNull(Bridge.webView(login));
    }

    @Test
    public void backAsksToExitCancelKeepsTheAppExitEndsIt() {
        // The first pass presses cancel. The second pass checks that the process is still alive
        // before it presses confirm, so both outcomes are covered in one loop.
        for (int button : new int[]{AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            AlertDialog dialog = dialogWith("确定要退出吗？");
            assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
            click(dialog, button);
            assertFalse(dialog.isShowing());
        }
        // ShadowProcess records the kill instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void analyticsCallsReachTheStandIn() {
        // The expected strings follow the stubs' log format, which is the call name followed by
        // the package name or the context's simple class name.
        assertTrue(logs("UMGameAgent").contains("init com.xm4399.ytzg"));
        assertTrue(logs("MobclickAgent").contains("onResume SsjjFNLoginActivity"));
        assertTrue(logs("MobclickAgent").contains("onPageStart LoginedFragment"));
        host.live.get(0).pause();
        assertTrue(logs("UMGameAgent").contains("onPause SsjjFNLoginActivity"));
        assertTrue(logs("MobclickAgent").contains("onPageEnd LoginedFragment"));
    }
}
