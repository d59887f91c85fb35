/*
 * Base activity that tracks the current activity, reports analytics and keeps the full-screen
 * view. It registers itself with GamingUtil on create and unregisters on destroy. It reports
 * resume and pause to MobclickAgent. It reapplies the full-screen view on resume and whenever the
 * window regains focus.
 */
package com.xm4399.ytzg.modules;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.umeng.analytics.MobclickAgent;
import com.xm4399.ytzg.plat.PlatMgr;
import com.xm4399.ytzg.utils.ActivityUtil;
import com.xm4399.ytzg.utils.GamingUtil;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GamingUtil.setCurrentActivity(this);
    }

    @Override
    public void onBackPressed() {
        PlatMgr.exit(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        ActivityUtil.switchToFullView(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus){
            ActivityUtil.switchToFullView(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GamingUtil.unsetCurrentActivity(this);
    }
}
