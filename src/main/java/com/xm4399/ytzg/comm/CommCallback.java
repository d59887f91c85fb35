/*
 * Declares a parameterless callback that implementers run when a caller signals them.
 */
package com.xm4399.ytzg.comm;

public interface CommCallback {

    void onCallback();
}
