/*
 * STAND-IN for the FN platform SDK: listener of the end of its exit handling.
 */
package com.ssjj.fnsdk.core.listener;

public interface SsjjFNExitListener {
    void onCompleted();
}
