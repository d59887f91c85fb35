/*
 * STAND-IN for the FN platform SDK: listener of the account events.
 */
package com.ssjj.fnsdk.core.listener;

import com.ssjj.fnsdk.core.entity.SsjjFNUser;

public interface SsjjFNUserListener {
    void onLoginSucceed(SsjjFNUser user);
    void onLoginFailed(String msg);
    void onLogout();
}
