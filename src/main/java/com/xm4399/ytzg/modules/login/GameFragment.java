/*
 * Hosts the game page in a WebView and bridges it to the native side. startGame builds the entry
 * URL from the local manifest or the remote address, adds the platform query and any extras, and
 * loads it. isGamePage keeps game pages inside the WebView and sends every other link to an
 * external viewer. The page calls JSInteraction methods under the name androidAPI. Those that
 * touch the view or the activity queue an action string and post mainThreadRunnable, which drains
 * the queue on the handler's thread. Payment results, dialog clicks and screen lock events reach
 * the page through callJS, which loads a javascript: URL.
 */
package com.xm4399.ytzg.modules.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.ssjj.fnsdk.core.SsjjFNSDK;
import com.ssjj.fnsdk.core.entity.SsjjFNProduct;
import com.ssjj.fnsdk.core.listener.SsjjFNPayListener;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.game.UMGameAgent;
import com.xm4399.ytzg.Config;
import com.xm4399.ytzg.GameManifest;
import com.xm4399.ytzg.MyApplication;
import com.xm4399.ytzg.R;
import com.xm4399.ytzg.Settings;
import com.xm4399.ytzg.comm.OnInteractListener;
import com.xm4399.ytzg.plat.PlatMgr;
import com.xm4399.ytzg.utils.DebugUtil;
import com.xm4399.ytzg.utils.FileUtil;
import com.xm4399.ytzg.utils.TipUtil;

import org.json.JSONObject;

import java.io.File;
import java.util.Vector;

public class GameFragment extends Fragment {

    /**
     * The page shows or hides this frame through switchWebFrame; it is assigned in onCreateView.
     */
    private View webFrame;

    public View view;
    private WebView webView;
    private ScreenBroadcastReceiver screenBroadcastReceiver;
    public OnInteractListener onInteractListener;

    /**
     * Set when startGame runs before onCreateView has inflated the view, so that onCreateView can
     * start the game once the WebView exists.
     */
    private boolean waitForViewToStartGame = false;

    /**
     * Names of page functions set through setPayCallback; a null name means that payment outcome
     * is not reported to the page.
     */
    public String paySuccessCallback;
    public String payFailedCallback;
    public String payCanceldCallback;

    /**
     * A Handler built with no argument binds to the looper of the thread that creates the
     * fragment; bridge methods post mainThreadRunnable to it.
     */
    public Handler handler = new Handler();
    /**
     * Bridge methods add actions here and mainThreadRunnable takes them out in order; Vector is
     * synchronized, so the bridge thread's adds and the handler's removals don't interleave inside
     * a call.
     */
    public Vector<String> threadCrossActionQueue = new Vector<>();
    /**
     * Shared with LoginActivity's listener. quitGame writes switchAccount here just before
     * posting, so if two quits are queued, both read the last value written.
     */
    public Bundle quitGameBundle = new Bundle();
    public Runnable mainThreadRunnable = new Runnable() {
        @Override
        public void run() {
            // Drains everything queued so far, so one run can handle several posted actions and
            // the later posted runs may find the queue empty.
            while(!threadCrossActionQueue.isEmpty()) {
                String action = threadCrossActionQueue.firstElement();
                threadCrossActionQueue.remove(0);

                Log.v("GameFragment", "action:" + action);
                if (action != null) {
                    switch (action) {
                        // Blanks the page first, then lets the activity choose the next screen
                        // from quitGameBundle.
                        case "quitGame": unloadGame(); onInteractListener.onInteract("quitGame", quitGameBundle);
                            break;
                        // The cast requires the host activity to be LoginActivity.
                        case "switchAccount": ((LoginActivity)getActivity()).switchAccount();
                            break;
                        case "displayWebFrame": webFrame.setVisibility(View.VISIBLE);
                            break;
                        case "concealWebFrame": webFrame.setVisibility(View.INVISIBLE);
                            break;
                    }
                }
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_game, container, false);

        webFrame = view.findViewById(R.id.webFrame);
        initWebView();

        if (waitForViewToStartGame) {
            startGame();
        }

        // The null check stops a recreated view from registering a second receiver; onDestroy
        // unregisters it and clears the field.
        if (screenBroadcastReceiver == null) {
            // 注册广播接收者，监听 锁屏、解屏广播事件
            screenBroadcastReceiver = new ScreenBroadcastReceiver();
            final IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);//屏幕灭屏
            filter.addAction(Intent.ACTION_USER_PRESENT);//屏幕正常
            MyApplication.context.registerReceiver(screenBroadcastReceiver, filter);
        }

        return view;
    }

    private void initWebView() {
        webView = view.findViewById(R.id.webView);

        // 游戏自己的页面在本地的webView中打开，外部页面交给系统浏览器（不向其暴露androidAPI），必须重载WebViewClient()
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (isGamePage(url)) {
                    view.loadUrl(url);
                } else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }
        });

        // 设置webView
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // setAllowFileAccessFromFileURLs exists only from API 16, so older devices skip the call.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(true);
        }

        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);

        // 绑定JS交互接口
        webView.addJavascriptInterface(new JSInteraction(), "androidAPI");
    }

    // 游戏页面：本地游戏目录内的文件，使用远程地址时为与其同源的页面
    private boolean isGamePage(String url) {
        Uri uri = Uri.parse(url);
        // In remote mode, a URL counts as a game page only if its scheme and its host:port both
        // match Settings.remoteURL; the same host reached over http instead of https is rejected.
        if (Settings.useRemoteURL) {
            Uri remote = Uri.parse(Settings.remoteURL);
            return TextUtils.equals(remote.getScheme(), uri.getScheme()) && TextUtils.equals(remote.getAuthority(), uri.getAuthority());
        }
        try {
            return "file".equals(uri.getScheme()) && new File(uri.getPath()).getCanonicalPath()
                    .startsWith(Config.LOCAL_BIN_DIR.getCanonicalPath() + File.separator);
        } catch (Exception e) {
            // Any failure, including a URL with no path, means the URL is not treated as a game
            // page.
            return false;
        }
    }

    /**
     * This can be called before the view exists; in that case the start is deferred and
     * onCreateView replays it.
     */
    public void startGame() {
        if (view == null) {
            waitForViewToStartGame = true; // onCreateView()方法后自动调用
            return;
        }

        waitForViewToStartGame = false;

        // The manifest is read again on every call, so the entry page comes from whatever local
        // package is current.
        GameManifest manifest = new GameManifest(
                FileUtil.readToString(Config.localManifestFile));

        String url = "file://" + Config.LOCAL_BIN_DIR + "/" + manifest.entryPage;
        if (Config.debug_isPlatTestPack) {
            url = "file://" + Config.LOCAL_BIN_DIR + "/" + manifest.entryPage_plat_test;
        }

        // The remote address replaces whichever local entry page was chosen above.
        if (Settings.useRemoteURL) { // 使用远程地址
            url = Settings.remoteURL;
        }

        // Adds the platform query with '?' or '&' depending on whether the URL already has a
        // query. index.html becomes index.html?<query>, while a remote URL ending in ?a=1 becomes
        // ?a=1&<query>. The later parameters can then always use '&'.
        if (url.indexOf("?") == -1) {
            url += "?" + PlatMgr.startUpUrlQuery;
        } else {
            url += "&" + PlatMgr.startUpUrlQuery;
        }

        if (Config.gameStartUpExtra != null) {
            url += "&startUpExtra=" + Config.gameStartUpExtra;
        }

        if (Settings.useDebugServer) {
            url += "&app_debug_gateway=" + Settings.debugServer;
        }

        Log.v("GameFragment", "startGame:" + url);

        webView.loadUrl(url);

        // Clearing after the load drops actions queued by the previous page, such as a pending
        // quitGame, so they can't act on the new session.
        threadCrossActionQueue.clear();

        DebugUtil.reportEvent("startGamePage");
    }

    public void unloadGame() {
        // Replacing the page with about:blank stops the game page while keeping the WebView for
        // the next startGame.
        webView.loadUrl("about:blank");
    }

    @SuppressWarnings("unused")
    public class JSInteraction {
        @JavascriptInterface
        public void pay(int price, String orderID,
                        String server, String extra, String roleName, String rid, String level) {
            // The seven-argument form calls the full form with product id "1".
            pay(price, orderID, server, extra, roleName, rid, level, "1");
        }

        @JavascriptInterface
        public void pay(int price, String orderID,
                        String server, String extra, String roleName, String rid, String level,
                        String productId) {

            SsjjFNProduct info = new SsjjFNProduct();
            info.productId = productId;
            info.uid = PlatMgr.accountInfo.uid;
            info.productName = "晶石";
            info.productDesc = "游戏内货币";
            info.price = "" + price;
            info.productCount = "1";
            // With rate 10 and needCountProductCount set, a price of 6 gives a productCount of
            // "60"; otherwise the count stays "1".
            info.rate = 10;
            if (PlatMgr.needCountProductCount) {
                info.productCount = "" + info.rate * price;
            }
            info.coinName = "晶石";

            info.callbackInfo = extra;
            info.serverId = server;
            info.roleName = roleName;
            info.roleId = rid;
            info.level = level;

            // The listener reports the outcome to the page through the names stored by
            // setPayCallback. The failure code is JSON-quoted so that it arrives as a JS string
            // literal: code E1 is passed as "E1".
            SsjjFNSDK.getInstance().pay(getActivity(), info, new SsjjFNPayListener() {

                @Override
                public void onSucceed() {
                    Log.v("GameFragment", "订单成功");
                    if (paySuccessCallback != null) {
                        callJS(paySuccessCallback);
                    }
                }

                @Override
                public void onFailed(String code) {
                    Log.v("GameFragment", "订单失败 " + code);
                    if (payFailedCallback != null) {
                        callJS(payFailedCallback, new String[]{JSONObject.quote(code)});
                    }
                }

                @Override
                public void onCancel() {
                    Log.v("GameFragment", "订单取消");
                    if (payCanceldCallback != null) {
                        callJS(payCanceldCallback);
                    }
                }
            });
        }

        @JavascriptInterface
        public void setPayCallback(String succ, String failed, String cancelled) {
            paySuccessCallback = succ;
            payFailedCallback = failed;
            payCanceldCallback = cancelled;
        }

        @JavascriptInterface
        public boolean isGameFileExist(String fileURI) {
            boolean exist;
            // In remote mode every path is reported as present; in local mode fileURI is resolved
            // relative to LOCAL_BIN_DIR.
            if (Settings.useRemoteURL) {
                exist = true;
            } else {
                File file = new File(Config.LOCAL_BIN_DIR, fileURI);
                exist = file.exists();
            }
            return exist;
        }

        @JavascriptInterface
        public void exitApp() {
             PlatMgr.exit(getActivity());
        }

        @JavascriptInterface
        public void quitGame(boolean switchAccount) { // 此方法不在主线程中运行
            // Bridge calls don't run on the main thread, so the work is queued and posted to
            // handler instead of being done here.
            threadCrossActionQueue.add("quitGame");
            quitGameBundle.putBoolean("switchAccount", switchAccount);
            // The post comes after both the add and the bundle write, so the drained quitGame sees
            // this switchAccount value.
            handler.post(mainThreadRunnable);
        }

        @JavascriptInterface
        public void switchAccount() {
            threadCrossActionQueue.add("switchAccount");
            handler.post(mainThreadRunnable);
        }

        @JavascriptInterface
        public void switchWebFrame(boolean visibility) {
            threadCrossActionQueue.add(visibility ? "displayWebFrame" : "concealWebFrame");
            handler.post(mainThreadRunnable);
        }

        @JavascriptInterface
        public void showDialog(String title, String msg, String btnLabel, @Nullable final String btnCallback) {
            // A null btnCallback still shows the button; clicking it then does nothing on the page
            // side.
            TipUtil.showDialog(title, msg, btnLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (btnCallback != null) {
                        callJS(btnCallback);
                    }
                }
            });
        }

        @JavascriptInterface
        public void showDialog(String title, String msg,
                        String btnLabel1, @Nullable final String btnCallback1,
                        String btnLabel2, @Nullable final String btnCallback2) {
            TipUtil.showDialog(title, msg,
                    btnLabel1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (btnCallback1 != null) {
                                callJS(btnCallback1);
                            }
                        }
                    },
                    btnLabel2, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (btnCallback2 != null) {
                                callJS(btnCallback2);
                            }
                        }
                    });
        }

        @JavascriptInterface
        public void toast(String msg) {
            // Uses the application context, so the toast doesn't depend on the fragment still
            // being attached.
            Toast.makeText(MyApplication.context, msg, Toast.LENGTH_LONG).show();
        }

        @JavascriptInterface
        public void umengBuy(String item, int amount, double priceInCoin) {
            UMGameAgent.buy(item, amount, priceInCoin);
        }

        @JavascriptInterface
        public void umengPay(double cash, double virtualCurrency, int channelId) {
            Log.v("GameFragment", "umengPay() money:" + cash + " coin:" + virtualCurrency + " source:" + channelId);
            UMGameAgent.pay(cash, virtualCurrency, channelId);
        }

        @JavascriptInterface
        public void addUmengPushTag(String tag) {

        }

        @JavascriptInterface
        public void setPrefixedUmengPushTag(String prefix, String suffix) {

        }

        @JavascriptInterface
        public void delUmengPushTags(String... tags) {

        }

        @JavascriptInterface
        public void getUmengPushTags(String callback) {

        }

        @JavascriptInterface
        public void addAlias(String alias, String type) {

        }

        @JavascriptInterface
        public void deleteAlias(String alias, String type) {

        }

        @JavascriptInterface
        public void setAlias(String alias, String type) {

        }

        @JavascriptInterface
        public void addWeightedTag(String tag, int weight) {

        }

        @JavascriptInterface
        public void deleteWeightedTag(String tag) {

        }

        @JavascriptInterface
        public void getWeightedTags(String callback) {

        }

        @JavascriptInterface
        public void fnLogLoginFinish(String uid) {
            // Forwards the page's event unchanged to the platform SDK; the fnLog methods below do
            // the same for server selection, role creation, game entry and role level.
            SsjjFNSDK.getInstance().logLoginFinish(uid);
        }

        @JavascriptInterface
        public void fnLogSelectServer(String roleLevel, String roleName, String serverId) {
            SsjjFNSDK .getInstance().logSelectServer(roleLevel, roleName, serverId);
        }

        @JavascriptInterface
        public void fnLogCreateRole(String roleId, String roleName, String serverId, String serverName) {
            SsjjFNSDK .getInstance().logCreateRole(roleId, roleName, serverId, serverName);
        }

        @JavascriptInterface
        public void fnLogEnterGame(String roleId, String roleName, String roleLevel, String serverId, String serverName) {
            SsjjFNSDK .getInstance().logEnterGame(roleId, roleName, roleLevel, serverId, serverName);
        }

        @JavascriptInterface
        public void fnLogRoleLevel(String roleLevel, String serverId) {
            SsjjFNSDK .getInstance().logRoleLevel(roleLevel, serverId);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause, so time is tracked only while the fragment is resumed.
        MobclickAgent.onPageStart("GameFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("GameFragment");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 注销屏幕状态监听广播
        MyApplication.context.unregisterReceiver(screenBroadcastReceiver);
        screenBroadcastReceiver = null;
    }

    /**
     * Loading a javascript: URL runs methodName() in the current page, so methodName must name a
     * function reachable from the page's global scope.
     */
    private void callJS(String methodName) {
        String exp = "javascript:" + methodName + "()";
        webView.loadUrl(exp);
    }

    private void callJS(String methodName, @Nullable String[] params) {
        // Params are inserted verbatim as JS source, so string arguments must already be quoted,
        // as pay's failure callback does with JSONObject.quote.
        String exp = "javascript:" + methodName + "(" + joinStringArray(params) + ")";
        webView.loadUrl(exp);
    }

    /**
     * Joins the elements with ", ": ["a","b"] gives "a, b", and a single element gives itself. An
     * empty array reaches index -1 and throws, so callers must pass at least one element.
     */
    private String joinStringArray(String[] array) {
        StringBuilder sb = new StringBuilder(array.length * 3);
        for (int i = 0, offset = array.length - 1; i < offset; ++i) {
            sb.append(array[i]).append(", ");
        }
        sb.append(array[array.length - 1]);
        return sb.toString();
    }

    public class ScreenBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The page gets onScreenOff when the screen goes off, and onScreenOn only at unlock
            // (USER_PRESENT), not when the screen lights up behind the lock screen.
            String action = intent.getAction();
            //关屏
            if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                Log.v( "ScreenBroadcastReceiver", "关屏");
                callJS("onScreenOff");
            }
            //开屏
            else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                Log.v( "ScreenBroadcastReceiver", "开屏");
            }
            //解锁
            else if (action.equals(Intent.ACTION_USER_PRESENT)) {
                Log.v( "ScreenBroadcastReceiver", "解锁");
                callJS("onScreenOn");
            }
        }
    }
}
