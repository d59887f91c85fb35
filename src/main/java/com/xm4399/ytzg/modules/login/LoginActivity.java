/*
 * Login screen activity that swaps a logged-in countdown, a login prompt, a debug panel and the
 * game WebView inside one container through FragmentSwitchHelper. Each fragment reports user
 * actions back through the shared onInteractListener, which the activity attaches when it shows
 * that fragment. startGame checks the network first and, when offline, falls back to the login
 * prompt with a dialog.
 */
package com.xm4399.ytzg.modules.login;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.ImageView;

import com.umeng.analytics.game.UMGameAgent;
import com.xm4399.ytzg.R;
import com.xm4399.ytzg.TopicMgr;
import com.xm4399.ytzg.comm.OnInteractListener;
import com.xm4399.ytzg.modules.BaseActivity;
import com.xm4399.ytzg.plat.PlatMgr;
import com.xm4399.ytzg.utils.ActivityUtil;
import com.xm4399.ytzg.utils.DebugUtil;
import com.xm4399.ytzg.utils.FragmentSwitchHelper;
import com.xm4399.ytzg.utils.NetworkUtil;
import com.xm4399.ytzg.utils.TipUtil;

public class LoginActivity extends BaseActivity {

    private FragmentSwitchHelper switchHelper;
    private LoginedFragment loginedFragment;
    private UnloginedFragment unloginedFragment;
    private GameFragment gameFragment;

    protected boolean logined = false;

    /**
     * These class names are passed to switchFragment, which returns the matching fragment.
     */
    private String loginedFragmentClassName = LoginedFragment.class.getName();
    private String unloginedFragmentClassName = UnloginedFragment.class.getName();
    private String gameFragmentClassName = GameFragment.class.getName();
    private String debugFragmentClassName = DebugFragment.class.getName();

    protected ImageView topicImg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityUtil.requestFullScreen(this);
        setContentView(R.layout.activity_login);

        // 友盟数据统计
        UMGameAgent.init(this);

        topicImg = findViewById(R.id.topicImgView);

        // 检查游戏配图
        TopicMgr.getInstance().checkToUpdate(topicImg);

        // Fragment切换辅助工具
        switchHelper = new FragmentSwitchHelper(this, R.id.loginFragmentContainer);

        PlatMgr.useNotch(this);
    }

    public void displayLogined() {
        loginedFragment = (LoginedFragment)switchHelper.switchFragment(loginedFragmentClassName);
        
        // The listener is set only when missing, so a fragment returned again keeps the one it
        // has. updateView then restarts the countdown.
        if (loginedFragment.onInteractListener == null) {
            loginedFragment.onInteractListener = onInteractListener;
        }

        loginedFragment.updateView();
    }

    public void displayUnlogined() {
        displayUnlogined(false);
    }

    public void displayUnlogined(boolean displayLoginProgress) {
        unloginedFragment = (UnloginedFragment)switchHelper.switchFragment(unloginedFragmentClassName);

        // Unlike the other screens, the prompt gets the listener reassigned on every display.
        unloginedFragment.onInteractListener = onInteractListener;

        // 重现登录按钮
        if (displayLoginProgress) {
            // true shows the login progress state; false restores the login button.
            unloginedFragment.displayLoginProgress();
        } else {
            unloginedFragment.redisplayLoginBtn();
        }
    }

    public void displayDebugPanel() {
        switchHelper.switchFragment(debugFragmentClassName);
    }

    private OnInteractListener onInteractListener = new OnInteractListener() {
        @Override
        public void onInteract(String type, @Nullable Bundle params) {
            switch (type) {
                case "login": login(); break;
                case "switchAccount": switchAccount(); break;
                case "quitGame":
                    // params must be non-null here; GameFragment passes its quitGameBundle. When
                    // switchAccount is true the user goes back to the login prompt; otherwise the
                    // screen follows logined.
                    boolean switchAccount = params.getBoolean("switchAccount");
                    if (switchAccount) {
                        switchAccount();
                    } else if (logined) {
                        displayLogined();
                    } else {
                        displayUnlogined();
                    }
                    break;
            }
        }
    };

    public void login() {
        DebugUtil.reportEvent("login");
    }

    public void switchAccount() {
        DebugUtil.reportEvent("switchAccount");

        // Stops the countdown so that it cannot start the game after the user has chosen to
        // switch.
        if (loginedFragment != null) {
            loginedFragment.stopLoginCountdown();
        }

        displayUnlogined();
    }

    public void startGame() {
        // The random number only tells separate calls apart in the log.
        Log.v("LoginActivity", "startGame() session:" + Math.random());

        boolean haveNetwork = NetworkUtil.isNetworkConnected(this);
        if (!haveNetwork) {
            displayUnlogined();
            TipUtil.showDialog("", getResources().getString(R.string.tip_no_network_check));
            return;
        }

        // If the fragment's view isn't created yet, GameFragment.startGame defers loading until
        // onCreateView.
        gameFragment = (GameFragment) switchHelper.switchFragment(gameFragmentClassName);

        if (gameFragment.onInteractListener == null) {
            gameFragment.onInteractListener = onInteractListener;
        }

        gameFragment.startGame();
    }

    public boolean isInGameFragment() {
        // True only while the game fragment is the one switchHelper currently shows.
        return gameFragment != null && (gameFragment == switchHelper.currentFragment);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UMGameAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v("LoginActivity", "onResume()");
        UMGameAgent.onResume(this);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
}
