/*
 * STAND-IN for the FN platform SDK: listener of the platform exit dialog's choice.
 */
package com.ssjj.fnsdk.core.listener;

public interface SsjjFNExitDialogListener {
    void onExit();
    void onCancel();
}
