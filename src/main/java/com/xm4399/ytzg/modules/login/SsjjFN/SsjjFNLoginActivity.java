/*
 * The login screen on the FN platform. Opened with isPreinitSDK (plat 132), it only initialises
 * the SDK and brings MainActivity back with restartInitFlow; otherwise it initialises and logs in.
 * A login sets PlatMgr.accountInfo and startUpUrlQuery (uid and name, URL-encoded) and shows the
 * logged-in fragment, whose countdown starts the game; a failure shows the login button.
 */
package com.xm4399.ytzg.modules.login.SsjjFN;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.xm4399.ytzg.MainActivity;
import com.xm4399.ytzg.modules.login.LoginActivity;
import com.xm4399.ytzg.plat.IPlat;
import com.xm4399.ytzg.plat.PlatMgr;
import com.xm4399.ytzg.plat.SsjjFNPlat;
import com.xm4399.ytzg.utils.DebugUtil;
import com.xm4399.ytzg.utils.TipUtil;

public class SsjjFNLoginActivity extends LoginActivity {

    private IPlat plat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        plat = new SsjjFNPlat();

        if (getIntent().getBooleanExtra("isPreinitSDK", false)) {
            plat.init(this, new IPlat.OnInitListener() {
                @Override
                public void onInitComplete(boolean isCertPay) {
                    Intent intent = new Intent(SsjjFNLoginActivity.this, MainActivity.class);
                    intent.putExtra("restartInitFlow", true);
                    startActivity(intent);
                    finish();
                }

                @Override
                public void onInitError() {
                    TipUtil.showErrorExitConfirmDialog("", "平台初始化失败");
                }
            });
        } else {
            displayUnlogined(true);
            plat.initAndLogin(this, onLoginListener);
        }
    }

    private IPlat.OnLoginListener onLoginListener = new IPlat.OnLoginListener() {
        @Override
        public void onLoginComplete() {
            IPlat.AccountInfo info = plat.getAccountInfo();
            PlatMgr.accountInfo = info;
            PlatMgr.startUpUrlQuery = "uid=" + Uri.encode(info.uid) + "&name=" + Uri.encode(info.name);
            logined = true;
            displayLogined();
        }

        @Override
        public void onLoginError(String msg) {
            DebugUtil.reportEvent("loginError:" + msg);
            logined = false;
            displayUnlogined();
        }
    };

    @Override
    public void login() {
        super.login();
        plat.login(this, onLoginListener);
    }

    @Override
    public void switchAccount() {
        logined = false;
        PlatMgr.accountInfo = null;
        plat.switchAccount(this, onLoginListener);
        super.switchAccount();
    }
}
