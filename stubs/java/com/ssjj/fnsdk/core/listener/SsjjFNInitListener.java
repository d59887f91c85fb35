/*
 * STAND-IN for the FN platform SDK: listener of the init result.
 */
package com.ssjj.fnsdk.core.listener;

public interface SsjjFNInitListener {
    void onSucceed();
    void onFailed(String msg);
}
