/*
 * STAND-IN for the FN platform SDK: listener of the order results.
 */
package com.ssjj.fnsdk.core.listener;

public interface SsjjFNPayListener {
    void onSucceed();
    void onFailed(String code);
    void onCancel();
}
