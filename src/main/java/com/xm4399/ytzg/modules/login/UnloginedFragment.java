/*
 * Shows the login screen, where tapping the button swaps it for a progress indicator, sends
 * "login" to onInteractListener and starts a two-minute countdown that restores the button if
 * nothing else does first. displayLoginProgress and redisplayLoginBtn may be called before onCreateView
 * has built the views, so they set flags that onCreateView replays. The timer runs on its own
 * thread and posts the shared runnable through handler, so the button is only touched on the
 * handler's thread. Ten spaced taps on a hidden view open the host activity's debug panel.
 */
package com.xm4399.ytzg.modules.login;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.xm4399.ytzg.Config;
import com.xm4399.ytzg.R;
import com.xm4399.ytzg.Settings;
import com.xm4399.ytzg.comm.OnInteractListener;
import com.xm4399.ytzg.plat.PlatMgr;
import com.xm4399.ytzg.utils.DebugUtil;
import com.xm4399.ytzg.utils.TipUtil;
import com.xm4399.ytzg.utils.ViewTouchEffectUtil;

import java.util.Timer;
import java.util.TimerTask;

public class UnloginedFragment extends Fragment {

    /**
     * Root of the inflated layout; displayDebugInfo reads from it, so it only works after
     * onCreateView has assigned it.
     */
    private View view;
    private View loginBtn;
    private View loginProgress;

    /**
     * Each flag records a call that arrived while the views were still null; onCreateView clears
     * and replays them.
     */
    private boolean waitToDisplayLoginProgress = false;
    private boolean waitToDisplayLoginBtn = false;

    /**
     * Set by the host; if it is still null when the button is tapped, the error is reported and a
     * dialog is shown instead of logging in.
     */
    public OnInteractListener onInteractListener;

    /**
     * Non-null only while a countdown is pending; startCountDown replaces it and stopCountDown
     * clears it.
     */
    private Timer timer;
    /**
     * Built without a Looper argument, so it posts to the looper of the thread that constructs the
     * fragment.
     */
    private Handler handler = new Handler();

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            redisplayLoginBtn();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_unlogined, container, false);
        loginProgress = view.findViewById(R.id.loginProgress);
        loginProgress.setVisibility(View.INVISIBLE);

        loginBtn = view.findViewById(R.id.btnLogin);
        // Each call clears the other's flag, so at most one is set and the last call wins.
        if (waitToDisplayLoginProgress) {
            waitToDisplayLoginProgress = false;
            this.displayLoginProgress();
        }
        if (waitToDisplayLoginBtn) {
            waitToDisplayLoginBtn = false;
            this.redisplayLoginBtn();
        }

        ViewTouchEffectUtil.setButtonTouchEffect(loginBtn);
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DebugUtil.reportEvent("loginBtnClicked");

                loginBtn.setVisibility(View.INVISIBLE);
                loginProgress.setVisibility(View.VISIBLE);

                // The countdown starts before the listener is told, so the button comes back after
                // two minutes even if the login reply never arrives.
                startCountDown();

                if (onInteractListener != null) {
                    onInteractListener.onInteract("login", null);
                } else {
                    DebugUtil.reportError("登录按钮点击异常 plat:" + PlatMgr.platID + " onInteractListener:" + onInteractListener, false, false);
                    TipUtil.showDialog("", "程序异常，请退出游戏后重新进入游戏");
                }
            }
        });

        Log.v("UnloginedFragment", "onCreateView() 使用" + (Config.usedX5Browser ? "X5内核" : "系统内核"));
        this.displayDebugInfo();

        {
            // Counts a tap only if it comes more than 500 ms after the last counted one, and
            // ignored taps do not move lastClickedTime. For taps at 0, 300 and 600 ms, the first
            // and third count. The count never decays, and it resets after the tenth counted tap.
            // The cast requires the host to be LoginActivity.
            View btnOpenDebug = view.findViewById(R.id.btnOpenDebug);
            btnOpenDebug.setOnClickListener(new View.OnClickListener() {
                private int clickCount = 0;
                private long lastClickedTime = 0;

                @Override
                public void onClick(View view) {
                    long time = System.currentTimeMillis();
                    if (time - lastClickedTime > 500) { // 避免连击
                        clickCount++;
                        lastClickedTime = time;
                        if (clickCount >= 10) {
                            clickCount = 0;
                            ((LoginActivity)getActivity()).displayDebugPanel();
                        }
                    }
                }
            });
        }

        return view;
    }

    private void startCountDown() {
        // Cancels any earlier timer first, so only one countdown is ever pending.
        stopCountDown();
        timer = new Timer();
        final TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // The timer thread must not touch views, so it hands the work to handler instead
                // of calling redisplayLoginBtn.
                handler.post(runnable);
            }
        };
        // 2*60*1000 = 120000 ms, and the task runs once.
        timer.schedule(task, 2*60*1000); // 两分钟
    }

    /**
     * Does nothing when no countdown is pending.
     */
    private void stopCountDown() {
        if (timer != null) {
            try {
                timer.cancel();
                timer = null;
            } catch (Exception e) {}
        }
    }

    /**
     * Hides the button and shows progress. If the views are not built yet, it queues the call; the
     * progress view is then set by the replay.
     */
    public void displayLoginProgress() {
        if (loginBtn != null) {
            loginBtn.setVisibility(View.INVISIBLE);
        } else {
            waitToDisplayLoginProgress = true;
            waitToDisplayLoginBtn = false;
        }
        if (loginProgress != null) {
            loginProgress.setVisibility(View.VISIBLE);
        }
    }

    public void redisplayLoginBtn() {
        // Cancelling first means a pending countdown cannot fire again after the button has
        // already been restored by another path.
        stopCountDown();
        if (loginBtn != null) {
            loginBtn.setVisibility(View.VISIBLE);
        } else {
            waitToDisplayLoginBtn = true;
            waitToDisplayLoginProgress = false;
        }
        if (loginProgress != null) {
            loginProgress.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("UnloginedFragment");
    }

    @Override
    public void onPause() {
        super.onPause();

        MobclickAgent.onPageEnd("UnloginedFragment");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopCountDown();
    }

    /**
     * Joins the debug site and server lines from Settings and writes them into the browserType
     * text view only when at least one was added; otherwise the view keeps its layout text.
     */
    private void displayDebugInfo() {
        String debugInfo = "";
        if (Settings.useDebugSite) debugInfo += "更新资源站点：" + Settings.debugSite + "\n";
        if (Settings.useDebugServer) debugInfo += "调试服务器：" + Settings.debugServer + "";
        if (debugInfo != "") {
            TextView tv = view.findViewById(R.id.browserType);
            tv.setText(debugInfo);
            return;
        }
    }
}
