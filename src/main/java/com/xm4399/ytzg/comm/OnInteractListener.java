/*
 * Listener that receives a string command plus an optional Bundle of parameters, which may be
 * null.
 */
package com.xm4399.ytzg.comm;

import android.os.Bundle;
import android.support.annotation.Nullable;

public interface OnInteractListener {

    void onInteract(String command, @Nullable Bundle params);
}
