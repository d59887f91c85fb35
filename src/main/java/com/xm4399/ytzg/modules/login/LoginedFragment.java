/*
 * Shows the logged-in state with a progress bar that counts down to starting the game
 * automatically. updateView starts the countdown when an account is present. A daemon Timer
 * advances the bar, and on the final tick it posts runnable, which calls LoginActivity.startGame
 * on the handler's thread. Hiding, pausing or switching account stops the timer, and onPause also
 * removes a start that was already posted.
 */
package com.xm4399.ytzg.modules.login;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.xm4399.ytzg.R;
import com.xm4399.ytzg.comm.OnInteractListener;
import com.xm4399.ytzg.plat.IPlat;
import com.xm4399.ytzg.plat.PlatMgr;

import java.util.Timer;
import java.util.TimerTask;

public class LoginedFragment extends Fragment {

    private View view;
    private TextView accountInfoField;
    private ProgressBar progressBar;
    private ImageButton btnSwitchAccount;

    private Timer countDownTimer;
    private TimerTask timerTask;

    public OnInteractListener onInteractListener;

    /**
     * 6000 ms over 30 ms frames gives a totalFrame of 200. The task is scheduled every 25 ms and
     * fires once past totalFrame, so its 201 ticks take about 5 seconds.
     */
    private final int countDownMillis = 60 * 100;
    private final int updateFrameTime = 30;
    private int totalFrame = countDownMillis / updateFrameTime;
    private int currentFrame = 0;

    private Handler handler = new Handler();
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            ((LoginActivity)getActivity()).startGame();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_logined, container, false);

        accountInfoField = view.findViewById(R.id.accountInfoField);
        progressBar = view.findViewById(R.id.loginCountdownProgress);

        btnSwitchAccount = view.findViewById(R.id.btnSwitchAccount);
        btnSwitchAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes null params; LoginActivity's switchAccount case doesn't read them.
                onInteractListener.onInteract("switchAccount", null);
            }
        });

        updateView();

        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // Showing the fragment again restarts the countdown from zero through updateView.
            updateView();
        } else { // 切换到其他Fragment时,应该停止计时器
            stopLoginCountdown();
        }
    }

    public void updateView() {
        if (view == null) {
            return;
        }

        IPlat.AccountInfo info = PlatMgr.accountInfo;
        if (info != null) {
            accountInfoField.setText("准备进入游戏");

            startTimer();
        } else {
            accountInfoField.setText("错误，无有效账号");
        }

    }

    private void startTimer() {
        // Cancelling any running timer first keeps a single countdown active when updateView is
        // called repeatedly.
        stopLoginCountdown();

        // A daemon timer, so its thread doesn't keep the process alive.
        countDownTimer = new Timer(true);

        currentFrame = 0;
        progressBar.setMax(totalFrame);
        progressBar.setProgress(currentFrame);

        timerTask = new TimerTask() {
            @Override
            public void run() {
                currentFrame++;

                progressBar.setProgress(currentFrame);

                // Fires when currentFrame reaches 201. The timer is cancelled before posting, so
                // startGame is requested once, on the handler's thread instead of the timer
                // thread.
                if (currentFrame > totalFrame) {
                    stopLoginCountdown();
                    handler.post(runnable);
                }
            }
        };

        countDownTimer.schedule(timerTask, 0, 25);
    }

    public void stopLoginCountdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("LoginedFragment");
        if (!isHidden() && countDownTimer == null) { // 暂停时停止的倒计时重新开始，刚创建时已在onCreateView中开始
            updateView();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("LoginedFragment");
        // 离开或销毁时停止倒计时，不再进入游戏
        stopLoginCountdown();
        // Removes a start already posted by the final tick, which cancelling the timer alone
        // wouldn't stop.
        handler.removeCallbacks(runnable);
    }
}
