/*
 * Shows hot-patch progress, download speed and errors, and lets the player retry. onCreate binds
 * the views, registers this activity as HotPatchMgr's callback and speed listener, then starts
 * loadPatchFiles. The manager then drives the screen through onPatchProgress,
 * onDownloadSpeedChange, onPatchError and onPatchComplete. Completion moves on to
 * SsjjFNLoginActivity. A retry hides the error panel and calls retryPatch on the same manager.
 */
package com.xm4399.ytzg.modules.hotpatch;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.xm4399.ytzg.HotPatchMgr;
import com.xm4399.ytzg.MainActivity;
import com.xm4399.ytzg.R;
import com.xm4399.ytzg.TopicMgr;
import com.xm4399.ytzg.modules.BaseActivity;
import com.xm4399.ytzg.modules.login.SsjjFN.SsjjFNLoginActivity;
import com.xm4399.ytzg.plat.PlatMgr;
import com.xm4399.ytzg.utils.ActivityUtil;

/**
 *  热更新
 */
public class HotPatchActivity extends BaseActivity implements HotPatchMgr.Callback,HotPatchMgr.DownloadSpeedChangeListener {

    private static final String TAG = "HotPatchActivity";
    private ProgressBar progressBar;
    private TextView progressLabel;
    private TextView speedLabel;
    private ImageButton btnRetry;
    private TextView errorText;
    private View patchRetryContainer;

    /**
     * Holds the last speed string the manager reported; it starts at the given text until the
     * first update.
     */
    private String downloadSpeedText = "0k/s";
    /**
     * Total patch size in whole megabytes; 0 hides the size part of the progress label.
     */
    private int totalPatchSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityUtil.requestFullScreen(this);
        ActivityUtil.switchToFullView(this);

        setContentView(R.layout.activity_hot_patch);

        btnRetry = findViewById(R.id.btnRetry);
        errorText = findViewById(R.id.errorText);
        patchRetryContainer = findViewById(R.id.patchRetryContainer);

        // The error panel stays hidden until onPatchError shows it.
        patchRetryContainer.setVisibility(View.INVISIBLE);
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reverses what onPatchError did before retrying, so the progress label is visible
                // again for new progress updates.
                patchRetryContainer.setVisibility(View.INVISIBLE);
                progressLabel.setVisibility(View.VISIBLE);
                HotPatchMgr.getInstance().retryPatch();
            }
        });

        progressBar = findViewById(R.id.progressBar);
        progressLabel = findViewById(R.id.progressLabel);
        speedLabel = findViewById(R.id.speedLabel);

        // 修改热更新提示图
        ImageView topicImgView = findViewById(R.id.topicImgView);
        TopicMgr.getInstance().checkToUpdate(topicImgView);

        HotPatchMgr mgr = HotPatchMgr.getInstance();
        // Both listeners are assigned before loadPatchFiles, so progress and error reports from
        // that call reach this activity.
        mgr.callback = this;
        mgr.downloadSpeedChangeListener = this;
        mgr.loadPatchFiles();

        //刘海屏使用
        PlatMgr.useNotch(this);

        // The cast binds to the byte count before the integer divisions, so the value truncates:
        // 5,500,000 bytes gives 5. Anything under 1 MB gives 0 and drops the size tip.
        totalPatchSize = (int) HotPatchMgr.getInstance().totalPatchSize / 1024 / 1024;
    }

    public void onPatchProgress(float progress) {
        // progress is taken as a fraction. For 0.12345, the label shows int(123.45)=123, then /10
        // gives 12.3%, and the bar gets 12.
        float progressValue = ((int) (progress * 1000)) / 10f;
        progressBar.setProgress((int) (progress * 100));

        // Estimates downloaded megabytes from the fraction, for example 37 * 0.5 shows
        // "18.50M/37M".
        float downloadedFileSize = totalPatchSize * progress;
        String sizeTip = "";
        if(totalPatchSize > 0){
            sizeTip = "（" + String.format("%.2f", downloadedFileSize) + "M/" + totalPatchSize + "M）";
        }

        progressLabel.setText("正在更新资源，请勿关闭游戏 " +
                progressValue + "%" + sizeTip);
    }

    @Override
    public void onDownloadSpeedChange(String newSpeed) {

        downloadSpeedText = newSpeed;
        speedLabel.setText("下载速度：" + downloadSpeedText);

    }

    public void onPatchComplete() {
        ActivityUtil.transformToActivity(this, SsjjFNLoginActivity.class,
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, true);
    }

    /**
     * errorType is not used; only msg is shown, and the label is swapped for the retry panel.
     */
    public void onPatchError(HotPatchMgr.ErrorType errorType, String msg) {
        errorText.setText(msg);

        progressLabel.setVisibility(View.INVISIBLE);
        patchRetryContainer.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        ActivityUtil.transformToActivity(this, MainActivity.class);
    }
}
