/*
 * IPlat over the FN platform SDK (SsjjFNSDK). The SDK reports sign-in through one user listener,
 * set here once; it hands the result to the OnLoginListener of the latest login call.
 * switchAccount signs the current account out; the next login goes to the given listener.
 */
package com.xm4399.ytzg.plat;

import android.app.Activity;
import android.content.Context;

import com.ssjj.fnsdk.core.SsjjFNSDK;
import com.ssjj.fnsdk.core.entity.SsjjFNUser;
import com.ssjj.fnsdk.core.listener.SsjjFNInitListener;
import com.ssjj.fnsdk.core.listener.SsjjFNUserListener;

public class SsjjFNPlat implements IPlat {

    private AccountInfo accountInfo;
    private OnLoginListener onLoginListener;

    public SsjjFNPlat() {
        SsjjFNSDK.getInstance().setUserListener(new SsjjFNUserListener() {
            @Override
            public void onLoginSucceed(SsjjFNUser user) {
                accountInfo = new AccountInfo(user.uid, user.name);
                onLoginListener.onLoginComplete();
            }

            @Override
            public void onLoginFailed(String msg) {
                accountInfo = null;
                onLoginListener.onLoginError(msg);
            }

            @Override
            public void onLogout() {
                accountInfo = null;
            }
        });
    }

    @Override
    public void init(Context context, final OnInitListener onInitListener) {
        SsjjFNSDK.getInstance().init((Activity) context, new SsjjFNInitListener() {
            @Override
            public void onSucceed() {
                // The FN SDK reports no certified payment.
                onInitListener.onInitComplete(false);
            }

            @Override
            public void onFailed(String msg) {
                onInitListener.onInitError();
            }
        });
    }

    @Override
    public void initAndLogin(final Context context, final OnLoginListener onLoginListener) {
        init(context, new OnInitListener() {
            @Override
            public void onInitComplete(boolean isCertPay) {
                login(context, onLoginListener);
            }

            @Override
            public void onInitError() {
                onLoginListener.onLoginError("平台初始化失败");
            }
        });
    }

    @Override
    public void login(Context context, OnLoginListener onLoginListener) {
        this.onLoginListener = onLoginListener;
        SsjjFNSDK.getInstance().login((Activity) context);
    }

    @Override
    public void switchAccount(Context context, OnLoginListener onLoginListener) {
        this.onLoginListener = onLoginListener;
        SsjjFNSDK.getInstance().logout((Activity) context);
    }

    @Override
    public AccountInfo getAccountInfo() {
        return accountInfo;
    }
}
