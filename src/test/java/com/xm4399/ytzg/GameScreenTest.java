/*
 * Drives the game screen inside the login activity, which the set-up opens with a one-file game
 * installed. startGame starts the game, runs one looper step and takes the androidAPI object from
 * the shadowed WebView, so tests can call it the way page script would. Callbacks to the page
 * arrive as javascript: URLs, so url(), the last loaded URL, is how their effect is seen.
 */
package com.xm4399.ytzg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.ssjj.fnsdk.core.SsjjFNSDK;
import com.xm4399.ytzg.modules.login.GameFragment;
import com.xm4399.ytzg.modules.login.SsjjFN.SsjjFNLoginActivity;
import com.xm4399.ytzg.plat.PlatMgr;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;


/** Jobs 11, 12 and 13: the game page, its androidAPI bridge and the debug panel. */
public class GameScreenTest extends AppTestBase {

    private SsjjFNLoginActivity login;

    @Before
    public void openLogin() throws Exception {
        login = openLoginScreen();
    }

    /**
     * The step lets posted start-up work create the WebView and its interface before they are
     * read.
     */
    private GameFragment.JSInteraction startGame() {
        login.startGame();
        host.step();
        return (GameFragment.JSInteraction) shadowOf(Bridge.webView(login)).getJavascriptInterface("androidAPI");
    }

    private String url() {
        return Bridge.loadedUrl(login);
    }

    @Test
    public void gamePageTakesDebugGatewayOrRemoteURL() {
        Settings.saveDebugSetting(app, true, "127.0.0.1:9887", false, "", true, "http://127.0.0.1:1/game.html?s=1");
        Settings.init(app);
        startGame();
        // The remote URL already has ?s=1, so the start-up query and the gateway follow with &.
        assertEquals("http://127.0.0.1:1/game.html?s=1&" + PlatMgr.startUpUrlQuery + "&app_debug_gateway=127.0.0.1:9887", url());
        // Clearing the in-memory flag switches the next start to the installed index.html, which
        // has no query, so ? starts the same suffix.
        Settings.useRemoteURL = false;
        startGame();
        assertEquals("file://" + Config.LOCAL_BIN_DIR + "/index.html?" + PlatMgr.startUpUrlQuery + "&app_debug_gateway=127.0.0.1:9887", url());
    }

    @Test
    public void payIsUnpaidAndRunsTheFailCallback() {
        GameFragment.JSInteraction api = startGame();
        // The bridge answers through the callback names set here; without a completed payment, the
        // fail callback gets SsjjFNSDK.PAY_UNPAID as a quoted string.
        api.setPayCallback("paid", "payFailed", "payCancelled");
        api.pay(6, "order1", "s1", "extra", "role", "r1", "10");
        assertEquals("javascript:payFailed(\"" + SsjjFNSDK.PAY_UNPAID + "\")", url());
    }

    @Test
    public void bridgeCallsReachTheirTargets() {
        GameFragment.JSInteraction api = startGame();
        // index.html was installed by openLoginScreen; missing.js never was.
        assertTrue(api.isGameFileExist("index.html"));
        assertFalse(api.isGameFileExist("missing.js"));
        // Visibility changes run on the main looper, hence a step before each check.
        api.switchWebFrame(false);
        host.step();
        assertEquals(View.INVISIBLE, login.findViewById(R.id.webFrame).getVisibility());
        api.switchWebFrame(true);
        host.step();
        assertEquals(View.VISIBLE, login.findViewById(R.id.webFrame).getVisibility());
        // Four arguments give one button and six give two; each button calls its named page
        // function.
        api.showDialog("", "one", "ok", "onOk");
        click(dialogWith("one"), AlertDialog.BUTTON_POSITIVE);
        assertEquals("javascript:onOk()", url());
        api.showDialog("", "two", "yes", "onYes", "no", "onNo");
        click(dialogWith("two"), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("javascript:onNo()", url());
        api.toast("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        api.umengBuy("gem", 2, 10.0);
        api.umengPay(6.0, 60.0, 1);
        // The two umeng calls must be logged as consecutive lines in call order.
        assertTrue(logs("UMGameAgent").contains("buy gem x2 price:10.0\npay cash:6.0 coin:60.0 source:1"));
        api.fnLogEnterGame("r1", "role", "10", "s1", "server1");
        assertTrue(logs("SsjjFNSDK").contains("logEnterGame r1 role 10 s1 server1"));
        // Screen-off and unlock broadcasts reach the page as onScreenOff and onScreenOn.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        host.step();
        assertEquals("javascript:onScreenOff()", url());
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        host.step();
        assertEquals("javascript:onScreenOn()", url());
        api.exitApp();
        assertNotNull(dialogWith("确定要退出吗？"));
    }

    @Test
    public void onlyTheGamesOwnPagesLoadInTheGameViewOutsidePagesGoToTheBrowser() {
        startGame();
        android.webkit.WebView view = Bridge.webView(login);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // The client loads a page under bin itself. A web link becomes a componentless intent that
        // Host keeps in external. A path that climbs out of bin with .. loads nothing, so the
        // sub-page stays last.
        String page = "file://" + Config.LOCAL_BIN_DIR + "/sub/page.html?x=1";
        assertTrue(client.shouldOverrideUrlLoading(view, page));
        assertEquals(page, url());
        client.shouldOverrideUrlLoading(view, "https://outside.example/a");
        host.step();
        assertEquals(Uri.parse("https://outside.example/a"), host.external.get(0).getData());
        client.shouldOverrideUrlLoading(view, "file://" + Config.LOCAL_BIN_DIR + "/../manifest.json");
        assertEquals(page, url());
    }

    @Test
    public void quitGameReturnsToLoggedInScreenOrToLoginButton() {
        GameFragment.JSInteraction api = startGame();
        // quitGame(false) blanks the view but keeps the account panel; quitGame(true) returns to
        // the login button. The first api object is reused across restarts.
        api.quitGame(false);
        host.step();
        assertEquals("about:blank", url());
        assertTrue(shown(R.id.accountInfoField));
        startGame();
        api.quitGame(true);
        host.step();
        assertTrue(shown(R.id.btnLogin));
        // Logging in and starting again shows that switchAccount also ends at the login button.
        login.findViewById(R.id.btnLogin).performClick();
        startGame();
        api.switchAccount();
        host.step();
        assertTrue(shown(R.id.btnLogin));
    }

    @Test
    public void tenSpacedTapsOpenTheDebugPanelWhichSavesOverridesForTheNextStart() throws Exception {
        Settings.saveDebugSetting(app, false, "h:1", false, "http://site", false, "http://remote");
        Settings.init(app);
        // This tap comes before the panel opens and later shows in its event log.
        login.findViewById(R.id.btnSwitchAccount).performClick();
        View area = login.findViewById(R.id.btnOpenDebug);
        // Each round is a double click followed by just over half a second of real time; the panel
        // stays hidden after rounds 1 to 9 and shows right after round 10.
        for (int i = 0; i < 10; i++) {
            area.performClick();
            area.performClick();
            Thread.sleep(510);
            assertEquals(i == 9, shown(R.id.infoField));
        }
        EditText inputHost = login.findViewById(R.id.inputHost);
        assertEquals("h:1", inputHost.getText().toString());
        assertFalse(inputHost.isEnabled());
        login.findViewById(R.id.cbUseTestServer).performClick();
        assertTrue(inputHost.isEnabled());
        inputHost.setText("127.0.0.1:9000");
        assertTrue(((TextView) login.findViewById(R.id.infoField)).getText().toString().contains("event:switchAccount"));
        // Save turns the debug server on with the new host and keeps the site and remote URL, then
        // shows a restart notice.
        login.findViewById(R.id.btnSave).performClick();
        SharedPreferences prefs = app.getSharedPreferences("debug", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("useDebugServer", false));
        assertEquals("127.0.0.1:9000 http://site http://remote", prefs.getString("debugServer", "") + " "
                + prefs.getString("debugSite", "") + " " + prefs.getString("remoteURL", ""));
        assertNotNull(dialogWith("点击确定退出游戏后，重新手动打开游戏"));
        login.findViewById(R.id.btnCancel).performClick();
        assertTrue(shown(R.id.btnLogin));

        // A simulated restart: the prefs survive newProcess, so the label shows the saved server.
        newProcess();
        login = host.launch(SsjjFNLoginActivity.class, null);
        login.findViewById(R.id.btnSwitchAccount).performClick();
        assertEquals("调试服务器：127.0.0.1:9000", ((TextView) login.findViewById(R.id.browserType)).getText().toString());
    }
}
