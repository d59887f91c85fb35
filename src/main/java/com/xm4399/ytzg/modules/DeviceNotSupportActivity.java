/*
 * Full-screen screen with two buttons, quit and continue, on top of BaseActivity. Full-screen and
 * full-view setup run before setContentView, and the notch setting is applied last. Quit goes to
 * PlatMgr.exit. Continue records the choice through Settings and goes on into the game
 * (MainActivity, which then lets the player through).
 */
package com.xm4399.ytzg.modules;

import android.os.Bundle;
import android.view.View;

import com.xm4399.ytzg.MainActivity;
import com.xm4399.ytzg.R;
import com.xm4399.ytzg.Settings;
import com.xm4399.ytzg.plat.PlatMgr;
import com.xm4399.ytzg.utils.ActivityUtil;

public class DeviceNotSupportActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityUtil.requestFullScreen(this);
        ActivityUtil.switchToFullView(this);
        setContentView(R.layout.activity_device_not_support);

        View btnQuit = findViewById(R.id.btnQuitGame);
        btnQuit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlatMgr.exit(DeviceNotSupportActivity.this);
            }
        });

        View btnContinue = findViewById(R.id.btnContinue);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Settings.markContinueGameOnLowDevice(DeviceNotSupportActivity.this);
                ActivityUtil.transformToActivity(DeviceNotSupportActivity.this, MainActivity.class);
            }
        });

        PlatMgr.useNotch(this);
    }
}
