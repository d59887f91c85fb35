/*
 * Static platform settings that init reads once from the manifest's FNPID metadata and the
 * ssjjfnplat.txt asset, and that other code reads afterwards. exit goes to a registered
 * OnWillingExitListener or kills the process directly. useNotch lets the window use display-cutout
 * space through the system API or, on older versions, through the FN SDK.
 */
package com.xm4399.ytzg.plat;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.WindowManager;

import com.ssjj.fnsdk.core.SsjjFNSDK;
import com.xm4399.ytzg.Config;
import com.xm4399.ytzg.MyApplication;
import com.xm4399.ytzg.utils.AssetUtil;

import java.util.Arrays;

public class PlatMgr {

    public static IPlat.AccountInfo accountInfo;
    public static boolean accountSwitchable; // 是否可以切换账号
    public static OnWillingExitListener onWillingExitListener;

    public static int platID; // 平台id
    public static String startUpUrlQuery = ""; // 启动URL查询参数

    /**
     * Kept as strings because init matches them against "" + platId in a list.
     */
    private static final String[] needSplashPIDs = {"0", "83", "538", "134"}; // 这些平台包需要显示splash图片
    public static boolean needSplash = false;
    public static int splashBGColor = Color.WHITE; // splash图片显示的背景色，默认白色

    private static final String[] needPreinitPlatSDKPIDs = {"132"}; // 这些平台需要预先初始化平台sdk
    public static boolean needPreinitPlatSDK = false;
    public static boolean needCountProductCount = false;
    public static boolean isTencentYYB = false;

    public static void init() {
        // When this is not a 4399FN build, every field keeps its default, for example platID 0 and
        // needSplash false.
        if (!Config.is4399FN) return;

        PlatMgr.onWillingExitListener = new SsjjFNOnWillingExitListener();

        // Stays 0 when the package lookup fails, there is no metadata or the key is absent, and 0
        // then marks the build as the original pack.
        int platId = 0;
        try {
            ApplicationInfo appInfo = MyApplication.context.getPackageManager().getApplicationInfo(MyApplication.context.getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                platId = appInfo.metaData.getInt("com.ssjj.fnsdk.FNPID", 0);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        PlatMgr.platID = platId;

        Config.isOriPack = (platId == 0);

        PlatMgr.isTencentYYB = (platId == 166);

        PlatMgr.needCountProductCount = (platId == 156);

        // For example, platId 83 gives "83", which is found in the list, so needSplash becomes
        // true.
        PlatMgr.needSplash = (Arrays.asList(needSplashPIDs).indexOf("" + platId) != -1);

        PlatMgr.needPreinitPlatSDK = (Arrays.asList(needPreinitPlatSDKPIDs).indexOf("" + platId) != -1);

        Log.v("PlatMgr", "FNPID:" + platId);

        String ssjjfnplatData = AssetUtil.readTextFile(MyApplication.context, "ssjjfnplat.txt");
        String[] fnplats = ssjjfnplatData.split("\n");
        for(String fnplat : fnplats) {
            // Lines are tab-separated, and matching on the prefix "platId\t" stops 8 from matching
            // a line that starts with "83\t". Only a line with exactly three fields sets platFlag,
            // for example "134\ta\tb" gives "b". The first matching line ends the search, and
            // without a match platFlag is left unchanged.
            if (fnplat.indexOf(platId + "\t") == 0) {
                String[] arr = fnplat.split("\t");
                if (arr.length == 3) {
                    Config.platFlag = arr[2];
                }
                break;
            }
        }

        // Other IDs keep the default white background.
        switch(platId) {
            case 176:
                PlatMgr.splashBGColor = 0xFFF7F7F7;
                break;
            case 0:
                PlatMgr.splashBGColor = Color.BLACK; // 原包
                break;
        }

        Log.v("PlatMgr", "platFlag:" + Config.platFlag);
    }

    /**
     * Without a listener, the process is killed at once and no dialog is shown.
     */
    public static void exit(Context context) {
        if (PlatMgr.onWillingExitListener != null) {
            PlatMgr.onWillingExitListener.onWillingExit(context);
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    public static void useNotch(Activity activity) {
        // API 28 and above use short-edge cutout mode. Older versions go through the SDK only for
        // non-original 4399FN packs, and otherwise nothing changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            activity.getWindow().setAttributes(lp);
        } else if (Config.is4399FN && !Config.isOriPack) {
            SsjjFNSDK.getInstance().invoke(activity, "adaptCutout", null, null);
        }
    }

    public static interface OnWillingExitListener {
        public void onWillingExit(Context context);
    }
}
