/*
 * The program's own start: MainActivity.onCreate calls init first, which keeps the application
 * context and loads Config's file layout, Settings and PlatMgr before anything reads them.
 * initX5 starts the X5 WebView core once the permissions are granted and records whether X5 or
 * the system WebView is in use.
 */
package com.xm4399.ytzg;

import android.content.Context;
import android.util.Log;

import com.tencent.smtt.sdk.QbSdk;
import com.xm4399.ytzg.plat.PlatMgr;

public class MyApplication {

    public static Context context;

    public static void init(Context context) {
        MyApplication.context = context;
        Config.init(context);
        Settings.init(context);
        PlatMgr.init();
    }

    public static void initX5() {
        QbSdk.preInit(context, new QbSdk.PreInitCallback() {
            @Override
            public void onCoreInitFinished() {
            }

            @Override
            public void onViewInitFinished(boolean isX5) {
                Config.usedX5Browser = isX5;
                Log.v("MyApplication", "initX5() usedX5Browser:" + isX5);
            }
        });
    }
}
