/*
 * Exit confirmation registered as PlatMgr's OnWillingExitListener. If the FN SDK supports a
 * platform exit dialog, that dialog is shown; otherwise the app builds its own AlertDialog. On
 * both paths, confirming calls SsjjFNSDK exit and kills the process only in its onCompleted
 * callback, while cancelling just closes the dialog and leaves the app running.
 */
package com.xm4399.ytzg.plat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;

import com.ssjj.fnsdk.core.SsjjFNSDK;
import com.ssjj.fnsdk.core.entity.SsjjFNTag;
import com.ssjj.fnsdk.core.listener.SsjjFNExitDialogListener;
import com.ssjj.fnsdk.core.listener.SsjjFNExitListener;

public class SsjjFNOnWillingExitListener implements PlatMgr.OnWillingExitListener {

    private static String TAG = "OnWillingExitListener";

    @Override
    public void onWillingExit(Context context) {
        showExitDialog(context);
    }

    private void showExitDialog(final Context context){
        // 判断平台是否有第三方退出弹框
        boolean has3rdExitDialog = SsjjFNSDK.getInstance()
                .isSurportFunc(SsjjFNTag.FUNC_showPlatformExitDialog);
        // Returning here stops the app's own dialog from also appearing over the platform dialog.
        if (has3rdExitDialog) {
            // 调用第三方退出弹框，确认退出时调用 SsjjFNSDK.getInstance().exit(SsjjFNExitListener)
            Log.v(TAG, "showExitDialog() has3rdExitDialog");
            SsjjFNSDK.getInstance().showPlatformExitDialog(new SsjjFNExitDialogListener() {
                @Override
                public void onExit() {
                    // The process is killed only after the SDK reports that its exit handling has
                    // finished.
                    SsjjFNSDK.getInstance().exit(new SsjjFNExitListener() {
                        @Override
                        public void onCompleted() {
                            // 结束进程
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    });
                }
                @Override
                public void onCancel() {}
            });
            return;
        }

        // 没有第三方退出弹框，下面是客户端自己的处理
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("确定要退出吗？");
        builder.setPositiveButton("退出", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // The dialog is dismissed before the SDK exit starts, so it is not left on screen
                // while the exit callback is pending.
                dialog.dismiss();
                // 注意：调用FNSDK退出处理
                SsjjFNSDK.getInstance().exit(new SsjjFNExitListener() {
                    @Override
                    public void onCompleted() {
                        // 结束进程
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });

            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        Log.v("ExitListener", "showExitDialog");
        AlertDialog dialog = builder.create();
        dialog.show();
        // AlertDialog creates its buttons only when it is shown, so getButton must come after
        // show().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.RED);
    }
}
