/*
 * Acts as the launch screen that gates entry to the game. On creation it either sends unsupported
 * devices to a notice screen or, after an optional splash and an optional platform SDK
 * pre-initialization, asks for the storage and phone-state permissions. Once they are granted, it
 * creates directories and copies bundled game resources to local storage when the bundled manifest
 * version is newer than the local one. It then runs a hot-patch check through the HotPatchMgr
 * singleton and, depending on the result, hands off to the login activity, the hot-patch activity
 * or a retry dialog. On YYB builds, a static reference to the live instance lets a duplicate
 * launch forward its intent to YSDK and finish.
 */
package com.xm4399.ytzg;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.xm4399.ytzg.modules.BaseActivity;
import com.xm4399.ytzg.modules.DeviceNotSupportActivity;
import com.xm4399.ytzg.modules.hotpatch.HotPatchActivity;
import com.xm4399.ytzg.modules.login.SsjjFN.SsjjFNLoginActivity;
import com.xm4399.ytzg.plat.PlatMgr;
import com.xm4399.ytzg.utils.ActivityUtil;
import com.xm4399.ytzg.utils.AssetCopyHelper;
import com.xm4399.ytzg.utils.AssetUtil;
import com.xm4399.ytzg.utils.DebugUtil;
import com.xm4399.ytzg.utils.DeviceUtil;
import com.xm4399.ytzg.utils.FileUtil;
import com.xm4399.ytzg.utils.GamingUtil;
import com.xm4399.ytzg.utils.HttpUtil;
import com.xm4399.ytzg.utils.NetworkUtil;
import com.xm4399.ytzg.utils.TipUtil;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements the EasyPermissions callbacks so that results forwarded from
 * onRequestPermissionsResult reach the denial and rationale handlers below.
 */
public class MainActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {

    private final static String TAG = "MainActivity";
    private static final int RC_STORAGE_PREM = 123;
    /**
     * Static, so it outlives one instance: it is set to the live game activity on YYB builds,
     * cleared when that one is destroyed, and compared in onCreate to detect a second launch.
     */
    private static Activity mActivity = null;
    /* UI */
    private View mainRootView;
    private TextView tipField;
    private ImageButton btnHotPatchConfirm;
    private ImageView topicImgView;
    /* 拷贝游戏资源 */
    private AssetCopyHelper copyHelper;

    /**
     * Set only when the user chooses to re-authorize from the rationale-denied dialog; it switches
     * the request tip to the shorter wording.
     */
    private boolean isRePermission;
    /**
     * Filled by initYSDKApi through reflection; it stays null if the lookup fails, and
     * YSDKHandleIntent then only prints the resulting exception.
     */
    Method YSDKHandleIntentMethod;
    Method YSDKOnCreateMethod;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        MyApplication.init(getApplicationContext());
        Log.v(TAG, "onCreate()");

        super.onCreate(savedInstanceState);

        /* 屏幕 */
        ActivityUtil.requestFullScreen(this);
        ActivityUtil.switchToFullView(this);

        /* 布局 */
        setContentView(R.layout.activity_main);

        /* 系统 */
        boolean isUnsupportedDevice = DeviceUtil.isUnsupportedDevice();
        // Unsupported devices go to the notice screen unless the user chose to continue in this
        // session or in more than one earlier session; none of the setup below runs then, so the
        // view fields stay unbound.
        if (isUnsupportedDevice && !Settings.continueGameOnLowDevice()) {
            ActivityUtil.transformToActivity(this, DeviceNotSupportActivity.class);
        } else {
            if (PlatMgr.isTencentYYB) {
                initYSDKApi();
                // A second instance arriving while an earlier one is recorded passes its intent to
                // YSDK and finishes at once, leaving the first instance in charge; the return
                // skips all UI setup.
                if (mActivity != null && !mActivity.equals(this)) {
                    Log.d(TAG, "Warning!Reduplicate game activity was detected.Activity will finish immediately.");
                    YSDKHandleIntent(getIntent());
                    finish();
                    return;
                }
                // The first instance hands its launch intent to YSDK before being recorded as the
                // active one.
                YSDKHandleIntent(getIntent());
                mActivity = this;
            }
            DebugUtil.reportEvent("startup");

        /* UI */
            mainRootView = findViewById(R.id.mainRootView);
            tipField = findViewById(R.id.tipField);
            btnHotPatchConfirm = findViewById(R.id.btnHotPatchConfirm);
            // Hidden until checkToStartHotPatch asks the user to confirm a large download on a
            // mobile network.
            btnHotPatchConfirm.setVisibility(View.INVISIBLE);
            topicImgView = findViewById(R.id.topicImgView);

            if (PlatMgr.needPreinitPlatSDK) {
                // With SDK pre-initialization the whole layout stays hidden; onNewIntent makes it
                // visible again when an intent with restartInitFlow arrives.
                mainRootView.setVisibility(View.INVISIBLE);
            }

        /* 话题 */
            TopicMgr.getInstance().checkToUpdate(topicImgView);

            PlatMgr.useNotch(this);

            DebugUtil.reportEvent("mainViewCreated");
            displaySplash(PlatMgr.needSplash);

            // Three start paths: pre-initialization opens the login activity and waits for
            // onNewIntent; with a splash, the permission check runs when the fade-out ends;
            // otherwise it runs right away.
            if (PlatMgr.needPreinitPlatSDK) {
                preinitPlatSDK();
            } else {
                if (!PlatMgr.needSplash) {
                    checkStoragePermissionToStart();
                }
            }
        }
    }

    /**
     * Shows or hides the splash overlay. When shown, it loads the image from the bundled assets,
     * keeps the layout's own image if loading fails, paints the platform background colour and
     * schedules the fade-out 1.5 seconds later.
     */
    private void displaySplash(boolean display) {
        View splash = findViewById(R.id.splash);
        splash.setVisibility(display ? View.VISIBLE : View.INVISIBLE);
        if (display) {
            ImageView imageView = findViewById(R.id.splashImg);
            Drawable drawable = null;
            try (InputStream in = getAssets().open("bin/Data/splash.png")) {
                drawable = Drawable.createFromStream(in, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (drawable != null)
                imageView.setImageDrawable(drawable);

            splash.setBackgroundColor(PlatMgr.splashBGColor);
            // A Handler built without a looper binds to the current thread's looper, here the UI
            // thread, so fadeoutSplash runs where views may be touched.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    fadeoutSplash();
                }
            }, 1500);
        }
    }

    /**
     * Fades only the splash image, over 500 ms; when the animation ends the overlay is hidden and
     * the permission check starts, so with a splash the start flow begins about 2 seconds (1500 +
     * 500 ms) after the splash appears.
     */
    private void fadeoutSplash() {
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(500);
        findViewById(R.id.splashImg).startAnimation(alphaAnimation);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                displaySplash(false);
                checkStoragePermissionToStart();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    private int timerCount = 0;
    private Timer timer;
    private TimerTask task;

    private void test() {
        timer = new Timer();
        task = new TimerTask() {
            @Override
            public void run() {
                Log.v(TAG + "/timer test", timerCount++ + "");
            }
        };
        timer.schedule(task, 100, 100);
    }
    //-- 存储权限 ----------------

    @AfterPermissionGranted(RC_STORAGE_PREM)
    public void checkStoragePermissionToStart() {
        // Entry point of the whole start flow. It is reached from onCreate, the splash end, the
        // library after a full grant, a non-permanent denial, the return from app settings, the
        // re-authorization dialog and onNewIntent; each call either proceeds or requests the
        // permissions again.
        if (hasStoragePermission()) {
            MyApplication.initX5();
            Config.createDirectory();     // 创建目录
            // The debug flag skips both resource initialization and the hot-patch check and goes
            // straight to login.
            if (Config.debug_ignorePatch) {   // 调试模式（不检查热更）
                transformToLogin();
            } else {      // 正常模式（检查热更）
                initResource();
            }
        } else {
            String tip;
            if (isRePermission) {
                tip = "请在即将弹出的权限确认框中点击“允许”按钮";
            } else {
                tip = "当前无法开始游戏，\n请在即将弹出的权限确认框中点击“允许”按钮";
            }

            // Both permissions are requested together and hasStoragePermission demands both, so a
            // grant of only one keeps the flow in this branch.
            EasyPermissions.requestPermissions(this, tip, RC_STORAGE_PREM,
                    "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE");
        }
    }

    //-- 初始化资源文件 ----------------

    private void initResource() {
        boolean needInit = false;

        // A copy is needed when no local manifest exists or the bundled version, parsed as a long,
        // is greater. For example, bundled 1005 against local 1003 triggers a copy, while an equal
        // or higher local version goes straight to startUp; a non-numeric version makes
        // Long.parseLong throw out of this method.
        if (!Config.localManifestFile.exists()) {
            needInit = true;
        } else {
            // apk中的manifest的版本
            GameManifest manifestInApk = new GameManifest(AssetUtil.readTextFile(this, "manifest.json"));
            long versionInApk = Long.parseLong(manifestInApk.version);

            // local的manifest的版本
            GameManifest manifestInLocal = new GameManifest(FileUtil.readToString(Config.localManifestFile));
            long versionInLocal = Long.parseLong(manifestInLocal.version);
            if (versionInApk > versionInLocal) {
                needInit = true;
            }
        }
        Log.v(TAG, "initResource() needInit:" + needInit);

        if (!needInit) {     // 无需初始化
            startUp();
        } else {             // 需要初始化

            tipField.setText("游戏安装后首次运行，正在初始化资源（不消耗流量）");
            final long startTime = new Date().getTime();
            // Copies the bundled game files into Config.LOCAL_BIN_DIR and reports progress,
            // completion or failure through the callback below, which updates tipField.
            copyHelper = new AssetCopyHelper();
            copyHelper.copyGameFiles(MyApplication.context, "game", "version.list", Config.LOCAL_BIN_DIR, new AssetCopyHelper.FilesCopyCallback() {
                private int progress = 0;        // 当前进度（百分比）

                @Override
                public void onCopyComplete() {
                    // Integer division reports whole seconds, so a 2,700 ms copy logs 2.
                    Log.v("ManiActivity", "copy files time:" + (new Date().getTime() - startTime) / 1000);

                    Exception e;
                    // version.list and then manifest.json are copied only after all game files
                    // succeed. Because initResource decides on the local manifest's existence and
                    // version, an interrupted copy leaves no newer manifest, and the copy repeats
                    // on the next start.
                    e = AssetUtil.copyFiles(MyApplication.context, "version.list", Config.localVersionListFile);
                    if (e == null) {
                        e = AssetUtil.copyFiles(MyApplication.context, "manifest.json", Config.localManifestFile);
                        if (e == null) {
                            startUp();
                        }
                    }
                    // The first failing copy's message is shown and startUp is not called, so the
                    // user stays on this screen.
                    if (e != null) {
                        TipUtil.showDialog("", "资源初始化失败\n" + e.getMessage());
                    }
                }

                @Override
                public void onCopyFailed(Exception e) {
                    TipUtil.showDialog("", "资源初始化失败\n" + e.getMessage());
                }

                @Override
                public void onProgress(int totalFileCount, int copiedFileCount) {
                    // Float division avoids integer truncation to 0: 37 of 200 files gives 18.5,
                    // cast to 18. The text changes only when the whole percentage changes, so
                    // there are at most about 101 updates.
                    int newProgress = (int) (((float) copiedFileCount / totalFileCount) * 100);
                    if (newProgress != progress) {
                        progress = newProgress;
                        tipField.setText("游戏首次运行，正在初始化资源 " + progress + "%（不消耗流量）");
                    }
                }
            });
        }
    }

    //-- 开始游戏过程 ----------------

    private void startUp() {
        boolean test = false;
        if (test) {
            ActivityUtil.transformToActivity(this, TestActivity.class);
        } else {
            tipField.setText("准备进入游戏");

            // The previous manager is disposed before the instance for this check is fetched and
            // given new callbacks.
            HotPatchMgr.dispose();

            final HotPatchMgr mgr = HotPatchMgr.getInstance();
            mgr.onPatchCheckCallback = new HotPatchMgr.OnPatchCheckCallback() {
                @Override
                public void onPatchCheck(boolean needHotPatch) {   // 是否需要热更
                    if (needHotPatch) {        // 需要热更
                        // A needed patch with an unusable file list leads to the retry dialog
                        // instead of the patch screen.
                        if (mgr.haveValidPatchFileList()) {                      // 需要热更，补丁列表有效
                            checkToStartHotPatch();
                        } else {                                             // 需要热更，补丁列表无效
                            tipToRetryPatch("热更新异常，请点击 重试 按钮重新进行热更新检查");
                        }
                    } else {                   // 不需要热更
                        transformToLogin();
                    }
                    // 断开回调引用
                    HotPatchMgr.getInstance().onPatchCheckCallback = null;
                }
            };
            mgr.onPatchCheckFailedCallback = new HotPatchMgr.OnPatchCheckFailedCallback() {
                @Override
                public void onPatchCheckFailed(String errorMsg) {
                    tipToRetryPatch(errorMsg);
                }
            };
            mgr.versionFileLoadProgressListener = new HttpUtil.OnLoadProgressListener() {
                @Override
                public void onLoadProgress(int bytesTotal, int bytesLoaded) {
                    // "%.0f" rounds to a whole percent: 512 of 2048 bytes gives 25.0, shown as 25.
                    tipField.setText("正在读取版本信息" + String.format("%.0f", bytesLoaded / (float) bytesTotal * 100) + "%");
                }
            };
            mgr.startPatchCheck();
        }
    }

    /**
     * Offers either HotPatchMgr.retryPatch or leaving the app; it is used both for check failures
     * and for an unusable patch list.
     */
    private void tipToRetryPatch(String msg) {
        TipUtil.showDialog("", msg + "\n", "重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                HotPatchMgr.getInstance().retryPatch();
            }
        }, "退出游戏", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                GamingUtil.exitApp();
            }
        }, false);
    }

    /* 跳转到登陆页面 */
    private void transformToLogin() {
        Intent intent = new Intent();
        intent.setClass(this, SsjjFNLoginActivity.class);
        // REORDER_TO_FRONT brings an existing login activity to the front instead of stacking a
        // new one; finishing afterwards keeps Back from returning here.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
        finish();
    }

    //-- 预初始化平台SDK ----------------

    private void preinitPlatSDK() {
        // Unlike transformToLogin, this keeps the activity alive with its layout hidden; the start
        // flow resumes when onNewIntent receives restartInitFlow.
        Intent intent = new Intent();
        intent.setClass(this, SsjjFNLoginActivity.class);
        intent.putExtra("isPreinitSDK", true);
        startActivity(intent);
    }

    //-- 开始热更 ----------------

    private void checkToStartHotPatch() {
        // 非WiFi网络下，不小于10M时询问是否热更
        boolean usingDataNetwork = false;
        if (!NetworkUtil.isWifiAvailable(this)) {   // 非WiFi网络
            usingDataNetwork = true;
        }
        // The patch screen opens directly on Wi-Fi or when the patch is under 10 MiB (10,485,760
        // bytes). Otherwise the size is shown and the confirm button waits; integer division
        // truncates, so 15,000,000 bytes shows as 14M.
        if (!usingDataNetwork || HotPatchMgr.getInstance().totalPatchSize < 1024 * 1024 * 10) {
            ActivityUtil.transformToActivity(this, HotPatchActivity.class);
        } else {
            tipField.setText("有资源需要更新（" + (int) HotPatchMgr.getInstance().totalPatchSize / 1024 / 1024 + "M）");
            btnHotPatchConfirm.setVisibility(View.VISIBLE);
            btnHotPatchConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityUtil.transformToActivity(MainActivity.this, HotPatchActivity.class);
                }
            });

        }
    }

    /**
     * Despite the name, this also requires READ_PHONE_STATE and is true only when both permissions
     * are granted.
     */
    private boolean hasStoragePermission() {
        return EasyPermissions.hasPermissions(this, "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding to EasyPermissions dispatches to the granted/denied callbacks and runs the
        // @AfterPermissionGranted method once all requested permissions are granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Only logs; the flow continues after a full grant through the annotated method, not from
        // here.
        Log.d(TAG, "onPermissionsGranted:" + requestCode + ":" + perms.size());
    }

    @Override
    public void onPermissionsDenied(int requestCode, final List<String> perms) {
        Log.d(TAG, "onPermissionsDenied:" + requestCode + ":" + perms.size());
        // A permanent denial cannot be requested again, so the user is sent to the app's system
        // settings and onActivityResult re-checks on return; any other denial asks again
        // immediately.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            TipUtil.showDialog("", "到设置界面开启权限后才能进入游戏哦", "去设置", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.fromParts("package", getPackageName(), null));
                    startActivityForResult(intent, AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE);
                }
            }, "退出游戏", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    GamingUtil.exitApp();
                }
            });
        } else {
            checkStoragePermissionToStart();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This is the request code of the settings intent above; any result re-runs the check,
        // whether or not the user granted anything.
        if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            checkStoragePermissionToStart();
        }
    }

    @Override
    public void onRationaleAccepted(int requestCode) {

    }

    /**
     * Called when the user declines the rationale EasyPermissions shows before asking again; it
     * offers a re-request with the shorter tip, or exit.
     */
    @Override
    public void onRationaleDenied(int requestCode) {
        TipUtil.showDialog("", "需要开启权限才能进入游戏，是否重新进行授权？", "重新授权", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isRePermission = true;
                checkStoragePermissionToStart();
            }
        }, "退出游戏", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                GamingUtil.exitApp();
            }
        });
    }

    /**
     * Looks up the YSDK API's static methods by reflection, so the class is needed only at runtime
     * on YYB builds; a lookup failure is printed and leaves the fields unset.
     */
    public void initYSDKApi() {
        try {
            Class<?> YSDKApiClass = Class.forName("com.tencent.ysdk.api.YSDKApi");
            YSDKHandleIntentMethod = YSDKApiClass.getMethod("handleIntent",Intent.class);
            if(!YSDKHandleIntentMethod.isAccessible()){
                YSDKHandleIntentMethod.setAccessible(true);
            }

            YSDKOnCreateMethod = YSDKApiClass.getMethod("onCreate",Activity.class);
            if(!YSDKOnCreateMethod.isAccessible()){
                YSDKOnCreateMethod.setAccessible(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void YSDKHandleIntent(Intent intent) {
        try {
            // The null receiver is used because the reflected method is static; a missing method
            // or any exception from the call is caught and printed.
            YSDKHandleIntentMethod.invoke(null,intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void YSDKOnCreate() {
        try {
            YSDKOnCreateMethod.invoke(null,this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mActivity == this) {
            mActivity = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Defaults to false. YYB builds forward every new intent to YSDK first; true restores the
        // layout hidden for pre-initialization and re-enters the flow at the permission check.
        boolean restartInitFlow = intent.getBooleanExtra("restartInitFlow", false);
        Log.e(TAG, "onNewIntent() restartInitFlow:" + restartInitFlow);
        if (PlatMgr.isTencentYYB) {
            YSDKHandleIntent(intent);
        }
        if (restartInitFlow) {
            mainRootView.setVisibility(View.VISIBLE);
            checkStoragePermissionToStart();
        }
    }


}
