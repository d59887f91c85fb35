/*
 * Contract for a platform SDK wrapper. Init reports an isCertPay flag or an error, the login calls
 * report through OnLoginListener, and getAccountInfo returns the uid and name of the account.
 */
package com.xm4399.ytzg.plat;

import android.content.Context;

public interface IPlat {

    void init(Context context, OnInitListener onInitListener);
    void initAndLogin(Context context, OnLoginListener onLoginListener);
    void login(Context context, OnLoginListener onLoginListener);
    void switchAccount(Context context, OnLoginListener onLoginListener);
    AccountInfo getAccountInfo();

    public interface OnInitListener {
        void onInitComplete(boolean isCertPay);
        void onInitError();
    }
    public interface OnLoginListener {
        void onLoginComplete();
        void onLoginError(String msg);
    }

    /**
     * Plain public holder with no checks, so either field may be null.
     */
    public static class AccountInfo {
        public String uid;
        public String name;
        public AccountInfo(String uid, String name) {
            this.uid = uid;
            this.name = name;
        }
    }
}
