/*
 * STAND-IN for the FN platform SDK (sign-in and billing service, not served; not rebuilt).
 * Only the members the app calls. Login answers one local account, created on the first login
 * and kept in the preferences file "fnsdk_standin"; pay answers unpaid (the fail listener, code
 * PAY_UNPAID); there is no platform exit dialog; exit has nothing to release. The log calls
 * write to the log.
 */
package com.ssjj.fnsdk.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ssjj.fnsdk.core.entity.SsjjFNProduct;
import com.ssjj.fnsdk.core.entity.SsjjFNUser;
import com.ssjj.fnsdk.core.listener.SsjjFNExitDialogListener;
import com.ssjj.fnsdk.core.listener.SsjjFNExitListener;
import com.ssjj.fnsdk.core.listener.SsjjFNInitListener;
import com.ssjj.fnsdk.core.listener.SsjjFNPayListener;
import com.ssjj.fnsdk.core.listener.SsjjFNUserListener;

import java.util.UUID;

public class SsjjFNSDK {

    private static final String TAG = "SsjjFNSDK";
    /** The fail code of an unpaid order. */
    public static final String PAY_UNPAID = "-1";

    private static SsjjFNSDK instance;

    public static SsjjFNSDK getInstance() {
        if (instance == null) {
            instance = new SsjjFNSDK();
        }
        return instance;
    }

    private SsjjFNUserListener userListener;
    private Context context;

    public void init(Activity activity, SsjjFNInitListener listener) {
        context = activity.getApplicationContext();
        Log.v(TAG, "init");
        listener.onSucceed();
    }

    public void setUserListener(SsjjFNUserListener listener) {
        userListener = listener;
    }

    /** Signs in the local account; without init there is none to sign in. */
    public void login(Activity activity) {
        if (context == null) {
            userListener.onLoginFailed("SDK not initialised");
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("fnsdk_standin", Context.MODE_PRIVATE);
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            uid = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
            prefs.edit().putString("uid", uid).commit();
        }
        userListener.onLoginSucceed(new SsjjFNUser(uid, "local-" + uid.substring(0, 4)));
    }

    /** Signs the account out; the listener hears onLogout. */
    public void logout(Activity activity) {
        userListener.onLogout();
    }

    public void pay(Activity activity, SsjjFNProduct product, SsjjFNPayListener listener) {
        Log.v(TAG, "pay " + product.productId + " price:" + product.price + " count:" + product.productCount + " uid:" + product.uid);
        listener.onFailed(PAY_UNPAID);
    }

    public boolean isSurportFunc(String func) {
        return false;
    }

    public void showPlatformExitDialog(SsjjFNExitDialogListener listener) {
        Log.v(TAG, "showPlatformExitDialog: none on this platform");
    }

    public void exit(SsjjFNExitListener listener) {
        listener.onCompleted();
    }

    public void invoke(Activity activity, String func, Object params, Object listener) {
        Log.v(TAG, "invoke " + func + ": not supported");
    }

    public void logLoginFinish(String uid) {
        Log.v(TAG, "logLoginFinish " + uid);
    }

    public void logSelectServer(String roleLevel, String roleName, String serverId) {
        Log.v(TAG, "logSelectServer " + roleLevel + " " + roleName + " " + serverId);
    }

    public void logCreateRole(String roleId, String roleName, String serverId, String serverName) {
        Log.v(TAG, "logCreateRole " + roleId + " " + roleName + " " + serverId + " " + serverName);
    }

    public void logEnterGame(String roleId, String roleName, String roleLevel, String serverId, String serverName) {
        Log.v(TAG, "logEnterGame " + roleId + " " + roleName + " " + roleLevel + " " + serverId + " " + serverName);
    }

    public void logRoleLevel(String roleLevel, String serverId) {
        Log.v(TAG, "logRoleLevel " + roleLevel + " " + serverId);
    }
}
