/*
 * Runs a game-resource hot update in three stages through one shared instance. startPatchCheck
 * loads a remote manifest, first from the primary address and then from the backup, and compares
 * its version with the local manifest and with the list of files that failed last time. If an
 * update is needed, generatePatchFileList loads the version file and diffs it against the local
 * one to build the download queue, then reports through onPatchCheckCallback. loadPatchFiles must
 * come after that report: it downloads the queue into a temp directory with several downloads at
 * once and checks each md5. It then moves files, the version list and the manifest into place in
 * that order, and reports through callback.
 */
package com.xm4399.ytzg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.util.Log;

import com.xm4399.ytzg.utils.DebugUtil;
import com.xm4399.ytzg.utils.FileUtil;
import com.xm4399.ytzg.utils.GamingUtil;
import com.xm4399.ytzg.utils.HttpTextLoadHandleHelper;
import com.xm4399.ytzg.utils.HttpUtil;
import com.xm4399.ytzg.utils.MyURLUtil;
import com.xm4399.ytzg.utils.NetworkUtil;
import com.xm4399.ytzg.utils.TipUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * 热更新管理器
 */
public class HotPatchMgr implements FileDownloadHelper.OnProgressListener {
    private final static String TAG="HotPatchMgr";
    /**
     * Created on first call. dispose() clears it, so the next call builds a fresh instance with no
     * listeners attached.
     */
    private static HotPatchMgr instance=null;
    public static HotPatchMgr getInstance()
    {
        if(instance==null)
            instance=new HotPatchMgr();
        return instance;
    }

    /**
     * 监听检查完成回调函数
     */
    public interface OnPatchCheckCallback {
        /**
         * Receives false when the versions match and no abnormal-file record exists, or when the
         * diff leaves nothing to download.
         */
        void onPatchCheck(boolean needHotPatch);
    }

    /**
     * 热更新出错的错误类型
     */
    public enum ErrorType{
        /**
         * Reported when moving the downloaded files, the version list or the manifest out of the
         * temp locations fails.
         */
        MOVE_FILE_FAILED,
        /**
         * Reported when the network is down on a maintainDownload pass, or when the abnormal-file
         * record could not be saved.
         */
        DOWNLOAD_FAILED
    }

    /**
     * 接收热更新运行情况的回调接口
     */
    public interface Callback{
        /**
         * Completed downloads divided by totalFileCount, between 0 and 1. Failed downloads are not
         * counted, but md5 mismatches are.
         */
        void onPatchProgress(float progress);
        /**
         * Also fires when some files failed or mismatched, as long as their URIs were saved to the
         * abnormal-file record; the next check downloads them again.
         */
        void onPatchComplete();
        void onPatchError(ErrorType type,String msg);
    }

    /**
     * 监听检测失败的回调函数
     */
    public interface OnPatchCheckFailedCallback {
        void onPatchCheckFailed(String msg);
    }



    /**
     * Read on every maintainDownload pass; loadPatchFiles expects it to be set.
     */
    public Callback callback;                           // 接收热更新运行情况的回调接口
    public OnPatchCheckCallback onPatchCheckCallback;   // 监听检查完成回调函数
    public OnPatchCheckFailedCallback onPatchCheckFailedCallback;   // 监听检测失败的回调函数
    /**
     * Passed only to the version-file load, not to the manifest or patch-file loads.
     */
    public HttpUtil.OnLoadProgressListener versionFileLoadProgressListener;// 监听检测下载进度的回调函数


    private boolean needHotPatch=false;             // 是否需要热更新
    /**
     * Sum of the size fields of queued entries, reset at the start of each version-file load.
     */
    public float totalPatchSize=0;             // 热更新下载包大小(单位：字节)
    /**
     * Set before the version file is requested and again after it arrives, so the two logged
     * durations are load time and then parse time.
     */
    public long timeMark; // 时间标记，用于计算时间消耗或标记某个时间点，类型long


    // ********************************   第1阶段：判断是否有更新   *********************************
    private GameManifest remoteManifest;   // 游戏配置文件(远程)
    /**
     * Stays null when the local manifest is missing or unparsable, which leaves localVersion null
     * and forces an update.
     */
    private GameManifest localManifest;    // 游戏配置文件(本地)
    /**
     * The primary and backup manifest loads share this listener, so both lead into the same
     * comparison.
     */
    private HttpUtil.OnLoadTextListener onLoadManifestListener =new HttpUtil.OnLoadTextListener() {
        @Override
        public void onLoadText(String url, String text) {
            Log.v(TAG,"remote manifest:\n"+text);

            String remoteVersion=null,localVersion=null;

            // 解析远程配置文件版本
            try {
                // On a parse failure the exit dialog is shown and no check callback fires.
                remoteManifest =new GameManifest(text);
                remoteVersion= remoteManifest.version;
            }catch (Exception e)
            {
                TipUtil.showErrorExitConfirmDialog("","无法解析manifest文件："+e.getMessage());
                return;
            }

            // 保存远程配置文件到本地临时目录，全部文件更新成功后再覆盖本地配置文件
            FileUtil.saveTextFile(Config.localManifestFile_tmp,text);

            // 如果本地存在配置文件，解析它的版本号
            if(Config.localManifestFile.exists()) {
                String localManifestJson=FileUtil.readToString(Config.localManifestFile);
                try{
                    localManifest=new GameManifest(localManifestJson);
                    localVersion= localManifest.version;
                }catch(Exception e) // localManifestJson格式可能错误
                {
                    TipUtil.showDialog("","无法识别的本地manifest:"+localManifestJson);
                }

            }

             // 两个manifest文件的版本号一致且没有异常文件，才算无需更新
            if(localVersion==null || !localVersion.equals(remoteVersion)
                    || Config.abnormalFileURIsFile.exists()) {
                Log.v(TAG,"需要更新本地资源");
                generatePatchFileList();
            }
            else
            {
                needHotPatch = false;
                if(onPatchCheckCallback!=null)
                    onPatchCheckCallback.onPatchCheck(needHotPatch);
            }
        }
    };

    /**
     * Discards anything left in the patch temp directory by an earlier attempt before requesting
     * the manifest, because finished downloads are later moved wholesale from there.
     */
    public void startPatchCheck()
    {
        remoteManifest=null;
        localManifest=null;

        // 清空历史热更临时目录
        FileUtil.clearDir(Config.PATCH_TEMP_DIR,false);

        String manifestURL;
        if(Settings.useDebugSite)
            manifestURL=Settings.debugManifest;
        else
            manifestURL="https://cdn.example/android_ssjjfn/manifest.json";

        Log.v(TAG,"startPatchCheck() manifestURL:"+manifestURL);

        // 加载远程配置文件(一级)
        HttpTextLoadHandleHelper remoteManifestLoadHelper = new HttpTextLoadHandleHelper();

        // The trailing 5 is the same parameter that the version-file load fills with its try
        // count. If those tries fail, the backup address is used.
        remoteManifestLoadHelper.loadText(MyURLUtil.getRandomVersionURL(manifestURL),
                onLoadManifestListener, new HttpUtil.OnLoadErrorListener() {
            @Override
            public void onLoadError(String url,String errMsg) {
            DebugUtil.reportWithNetInfo("请求manifest文件失败，"+errMsg,url);
            loadManifestFromBakURL();
            }
        }, 5);
    }

    /**
     * Sets Config.useBackupServer first, so the version file and every patch file in this session
     * also come from remoteManifest.backupPatchURL; the flag is not reset here.
     */
    private void loadManifestFromBakURL(){

        Config.useBackupServer=true;
        String backupManifestURL="https://cdn-bak.example/android_ssjjfn/manifest.json";
        Log.v(TAG,"loadManifestFromBakURL() manifestURL:"+backupManifestURL);

        // 加载远程配置文件(二级)
        HttpTextLoadHandleHelper remoteManifestLoadHelper = new HttpTextLoadHandleHelper();
        remoteManifestLoadHelper.loadText(MyURLUtil.getRandomVersionURL(backupManifestURL),
                onLoadManifestListener, new HttpUtil.OnLoadErrorListener() {
            @Override
            public void onLoadError(String url,String errMsg) {
                // There is no third address, so the failure goes straight to the check-failed
                // listener with the resource text, the URL and the error.
                onPatchCheckFailedCallback.onPatchCheckFailed(MyApplication.context.getResources()
                        .getString(R.string.tip_manifest_load_error_check)+"\n"+url+"\n"+errMsg);
                DebugUtil.reportWithNetInfo("从备用地址请求manifest文件失败，"+errMsg,url);
            }
        }, 5);
    }


    // ********************************   第2阶段：生成更新列表   *********************************
    private void generatePatchFileList()
    {
        totalPatchSize =0;
        final int versionFileLoadMaxTryCount=6;
        final HttpTextLoadHandleHelper versionLoadHelper=new HttpTextLoadHandleHelper();
        timeMark=System.currentTimeMillis();

        // The URL is the chosen patch base joined directly to versionFileURI; no "/" is inserted
        // here, unlike the per-file download URLs.
        versionLoadHelper.loadText(MyURLUtil.getRandomVersionURL((Config.useBackupServer?remoteManifest.backupPatchURL:remoteManifest.patchURL) + remoteManifest.versionFileURI), versionFileLoadProgressListener, new HttpUtil.OnLoadTextListener() {
            // These belong to this one-off listener; only patchFileList is published to the outer
            // field at the end.
            HashMap<String, FileItem> localVersionMap, remoteVersionMap; // 新老版本信息
            Vector<FileItem> patchFileList = new Vector<>();

            @Override
            public void onLoadText(String url, String text) {
                long now=System.currentTimeMillis();
                Log.v(TAG, "version file load time coast:"+(now-timeMark));
                timeMark=now;


                // 保存新版本文件列表
                FileUtil.saveTextFile(Config.localVersionListFile_tmp,text);

                // 获取新老版本信息
                remoteVersionMap = parseVersionFile(text);
                // parseVersionFile returns null for null input. Replacing that with an empty map
                // makes every remote entry count as new, so everything is downloaded.
                localVersionMap =parseVersionFile(FileUtil.readToString(Config.localVersionListFile));
                if(localVersionMap ==null) // 本地版本列表不存在的话，设置为空，方便后面对比
                    localVersionMap =new HashMap<String, FileItem>();

                // 获取上次未更新成功的文件列表
                HashMap<String, Integer> abnormalFileURIs=parseAbnormalFileURIs();

                // 存储对比后需要更新的文件，以及所有更新文件的字典
                patchFileDic = new HashMap<String, FileItem>();

                Iterator<Map.Entry<String,FileItem>> it = remoteVersionMap.entrySet().iterator();
                String patchFileURIs="";
                while(it.hasNext())
                {
                    Map.Entry<String,FileItem> entry = it.next();
                    String fileURI=entry.getKey();
                    FileItem fileItem= entry.getValue();

                    // This flag is later read by getVersion to decide how the download URL is
                    // versioned.
                    fileItem.isAbnormalFile=abnormalFileURIs.containsKey(fileURI); // 是否属于异常文件，注意这里一遍历就同时判断了是否属于异常文件
                    // The file is skipped only when the local list has the same URI with the same
                    // md5 and it is not abnormal. For example, local a.png with md5 X and remote X
                    // is skipped; remote Y is downloaded; X listed as abnormal is downloaded.
                    if( !(localVersionMap.containsKey(fileURI) && localVersionMap.get(fileURI).md5.equals(fileItem.md5) && !fileItem.isAbnormalFile) ) // 文件md5不符或者异常文件才下载
                    {
                        if(!patchFileDic.containsKey(fileURI))
                        {
                            patchFileList.add(fileItem);
                            patchFileURIs+=fileURI+",";
                            patchFileDic.put(fileURI,fileItem);
                             // 要下载的文件的总大小
                            totalPatchSize +=fileItem.size;
                        }
                    }
                }

                LogMgr.getInst().addLog("patch file URI list:\n"+patchFileURIs);

                // With nothing to download, the manifest is promoted now so that the next check
                // sees matching versions.
                if(patchFileList.size()==0)
                {
                    FileUtil.moveFile(Config.localManifestFile_tmp,Config.localManifestFile);
                }

                // Publishes the queue that loadPatchFiles and haveValidPatchFileList read.
                HotPatchMgr.this.patchFileList = patchFileList;
                needHotPatch=HotPatchMgr.this.patchFileList.size()>0;
                // 检查完成
                if (onPatchCheckCallback != null)
                {
                    // The parse time is only logged when a check callback is set.
                    now=System.currentTimeMillis();
                    Log.v(TAG, "version file parse time coast:"+(now-timeMark));
                    onPatchCheckCallback.onPatchCheck(needHotPatch);
                }
            }
        }, new HttpUtil.OnLoadErrorListener() {
            @Override
            public void onLoadError(String url, String errMsg) {

                onPatchCheckFailedCallback.onPatchCheckFailed(MyApplication.context.getResources().getString(R.string.tip_version_file_load_error_check)+"\n"+url+"\n"+errMsg);
                DebugUtil.reportWithNetInfo("请求版本文件失败，"+errMsg,url);
            }
        }, versionFileLoadMaxTryCount);
    }

    // ********************************   第3阶段：下载所有需要更新的文件   *********************************
    private Vector<FileItem> patchFileList = new Vector<>(); // 需要更新的文件
    /**
     * Filled during the check and used by onError to map a failed URI back to its FileItem.
     */
    private HashMap<String,FileItem> patchFileDic;    // 补丁文件列表(key:fileURI,value:FileItem)
    /**
     * Null until loadPatchFiles runs; retryPatch moves its items back into the queue.
     */
    private Vector<FileItem> failedFileList = null; // 下载失败的文件
    /**
     * Holds in-flight downloads by URI. Its size limits how many run at once, and an empty map
     * with an empty queue marks the end.
     */
    private HashMap<String,FileItem> downloadingList; // 正在下载的文件
    private Vector<String> downloadFailedURIs; //下载错误的文件

    private Vector<String> md5NotMatchURIs; // md5不匹配的文件
    /**
     * downloadedCount rises once per onComplete; totalFileCount is fixed when loadPatchFiles
     * starts.
     */
    private int downloadedCount=0,totalFileCount=0;
    /**
     * downloadStarted decides whether retryPatch runs the check again or only resumes downloads.
     */
    private boolean downloadStarted=false,downloadFinished=false;
    // 最多同时下载文件数
    private int maxDownloadCount=5;


    /**
     * The queue drains as downloads start, so this turns false once the last file has begun, even
     * before it finishes.
     */
    public boolean haveValidPatchFileList()
    {
        return patchFileList!=null && patchFileList.size()>0;
    }
    /**
     * Resets all failure tracking and the in-flight map, registers the connectivity receiver, then
     * starts the first batch.
     */
    public void loadPatchFiles()
    {
        DebugUtil.reportEvent("startPatch");
        Log.v(TAG,"开始下载热更新文件（文件数："+patchFileList.size()+"）");
        downloadingList =new HashMap<String,FileItem>();
        failedFileList=new Vector<FileItem>();
        downloadFailedURIs=new Vector<String>();
        md5NotMatchURIs=new Vector<String>();
        totalFileCount =patchFileList.size();
        downloadStarted=true;
        downloadFinished=false;
        registerNetworkChangeReceiver();
        maintainDownload();
    }

    // 维持自动下载
    private void maintainDownload()
    {
        // No downloads start while offline. Any that are already running still call back and
        // re-enter here, and retryPatch can resume later.
        if(!NetworkUtil.isNetworkConnected(GamingUtil.getCurrentActivity()))
        {
            callback.onPatchError(ErrorType.DOWNLOAD_FAILED,"网络不可用");
        }
        else
        { // 如果下载列表未达到最大文件数量，继续从下载列表拿文件下载
            // Every download callback re-enters this method, so the finish branch runs on the pass
            // where both the queue and the in-flight map are empty.
            if (patchFileList.isEmpty())
            {
                if(downloadingList.isEmpty()){  // 如果所有文件都下载完成了(不论是成功或失败)
                    boolean abnormalFilesCheckOK=true;
                    String downloadFailedURIsText="";
                    String md5NotMatchURIsText="";

                    // Failed URIs are written first, then mismatched ones, one per line;
                    // parseAbnormalFileURIs reads them back at the next check.
                    if(!downloadFailedURIs.isEmpty() || !md5NotMatchURIs.isEmpty()) // 保存下载异常或md5不一致的文件列表
                    {
                        int count=0;
                        for(count=0;count<downloadFailedURIs.size();count++)
                        {
                            downloadFailedURIsText+=downloadFailedURIs.get(count)+"\n";
                        }
                        for(count=0;count<md5NotMatchURIs.size();count++)
                        {
                            md5NotMatchURIsText+=md5NotMatchURIs.get(count)+"\n";
                        }

                        // If this save fails, nothing is moved and DOWNLOAD_FAILED is reported, so
                        // the old manifest keeps the version mismatch in place for a later check.
                        abnormalFilesCheckOK=FileUtil.saveTextFile(Config.abnormalFileURIsFile,downloadFailedURIsText+md5NotMatchURIsText);

                        LogMgr.getInst().addLog("new downloadFailedURIs："+"\n"+downloadFailedURIsText);
                        LogMgr.getInst().addLog("new md5NotMatchURIs："+"\n"+md5NotMatchURIsText);

                        // debug
                        DebugUtil.reportWithNetInfo("downloadFailedURIs:\n"+downloadFailedURIsText+"\nmd5NotMatchURIs:\n"+md5NotMatchURIsText);

                    }
                    else	// 所有文件都下载并md5校验成功，删除上一次的记录清单
                    {
                        // After a clean run the old record is removed, so matching versions alone
                        // can skip the next update.
                        if(Config.abnormalFileURIsFile.exists())
                            Config.abnormalFileURIsFile.delete();
                    }

                    if(abnormalFilesCheckOK)
                    {
                        Log.v(TAG,"文件下载完成");

                        // 先把文件移动到本地目录
                        boolean moveFileToLocalBinSuccess=FileUtil.moveFiles(Config.PATCH_TEMP_DIR, Config.LOCAL_BIN_DIR, true);
                        // 再移动版本文件和manifest文件，一旦移动所有文件，就标志着热更新成功
                        boolean moveManifestAndVersionSucc = false;
                        if(moveFileToLocalBinSuccess)
                        {
                            moveManifestAndVersionSucc = FileUtil.moveFile(Config.localVersionListFile_tmp,Config.localVersionListFile);
                            if(moveManifestAndVersionSucc)
                                moveManifestAndVersionSucc=FileUtil.moveFile(Config.localManifestFile_tmp,Config.localManifestFile);
                        }

                        if(callback!=null){
                            if(moveManifestAndVersionSucc) {
                                callback.onPatchComplete();
                                DebugUtil.reportEvent("patchComplete");
                            }
                            else callback.onPatchError(ErrorType.MOVE_FILE_FAILED,"移动文件失败");
                        }
                    }
                    else
                    {
                        callback.onPatchError(ErrorType.DOWNLOAD_FAILED,"文件更新异常，切记录异常失败，异常文件:\n"+downloadFailedURIsText+md5NotMatchURIsText);
                    }

                    downloadFinished=true;
                }

            }else
            {
                // Tops up to maxDownloadCount concurrent downloads. For example, with 12 queued
                // files, 5 start; each completion re-enters and starts one more until the queue is
                // empty.
                while(downloadingList.size()< maxDownloadCount && !patchFileList.isEmpty())
                {
                    // Takes from the head, so files download in version-file order, and retried
                    // files join at the end.
                    final FileItem fileItem = patchFileList.get(0);
                    patchFileList.remove(0);

                    FileDownloadHelper downloadHelper = new FileDownloadHelper();
                    downloadHelper.onProgressListener = this;
                    // Registered before the download starts, so a callback that re-enters
                    // maintainDownload sees it as in flight.
                    downloadingList.put(fileItem.uri, fileItem);
                    // Builds the URL from the patch base, "/" and the URI, versioned with
                    // getVersion(). The file is saved into the temp directory under its URI, which
                    // is the layout that moveFiles copies to the local bin directory.
                    downloadHelper.download(MyURLUtil.getVersionedURL((Config.useBackupServer ? remoteManifest.backupPatchURL : remoteManifest.patchURL) + "/" + fileItem.uri,fileItem.getVersion()), Config.PATCH_TEMP_DIR.getPath(), fileItem.uri, new FileDownloadHelper.Callback() {

                        @Override
                        public void onError(FileDownloadHelper helper, String errMsg) {
                            Log.v(TAG,"更新文件失败："+helper.fileURI+"\n"+errMsg);

                            // Kept for retryPatch and recorded as failed; it does not raise
                            // downloadedCount, so progress stays below 1 until it is retried.
                            failedFileList.add(patchFileDic.get(helper.fileURI));
                            downloadingList.remove(helper.fileURI);

                            downloadFailedURIs.add(fileItem.uri);

                            maintainDownload();
                        }

                        // Compares md5 values ignoring case. A mismatched file is deleted from
                        // temp so it never reaches the local directory, but it still counts as
                        // downloaded and its URI goes into the abnormal-file record.
                        @Override
                        public void onComplete(FileDownloadHelper helper) {
                            // 校验文件md5
                            if (!helper.md5.equalsIgnoreCase(fileItem.md5)) {
                                Log.v(TAG, helper.fileURI + " version not match，ver:" + fileItem.md5 + " file md5:" + helper.md5);

                                // md5不符的文件不能移动到本地目录，从临时目录删除
                                File mismatchedFile = new File(Config.PATCH_TEMP_DIR, fileItem.uri);
                                if (mismatchedFile.exists())
                                    mismatchedFile.delete();

                                md5NotMatchURIs.add(fileItem.uri);
                            }

                            downloadingList.remove(helper.fileURI);
                            downloadedCount++;
                            // For example, 3 completions out of 12 files report 0.25.
                            if (callback != null)
                                callback.onPatchProgress(((float) downloadedCount) / ((float) totalFileCount));

                            maintainDownload();
                        }
                    });
                }// while
            }

        }
    }


    /**
     * Shared by every download, since each helper gets this instance as its progress listener, so
     * the speed is the total across concurrent downloads.
     */
    private long currentTime=0,lastCalcTime=0,timePassed=0;
    private float downloadBytesPerSecond=0.0f;
    private final int megabyte=1024*1024;
    /**
     * Treats each bytesLoaded as new bytes since the previous call and adds them to a window. Once
     * more than 500 ms has passed, it turns the window into bytes per second. For example, 300000
     * bytes in 600 ms gives 500000 B/s, shown as "488Kb/s"; 600000 bytes in 600 ms gives 1000000
     * B/s, shown as "0.95Mb/s".
     */
    @Override
    public void onProgress(int bytesTotal, int bytesLoaded) {

        // 检查下载速度
        //1.单位时间内下载了多少字节
        currentTime=System.currentTimeMillis();
        loadedBytes+=bytesLoaded;

        // The first call only sets the time baseline; its bytes stay in the window and count
        // toward the first measurement.
        if(lastCalcTime>0) {
            timePassed = currentTime - lastCalcTime;
            if (timePassed > 500) {
                downloadBytesPerSecond = ((float) loadedBytes / timePassed) * 1000;
                if (downloadBytesPerSecond < 1000000) // 1Mb
                    downloadSpeedText = String.format("%.0f", (downloadBytesPerSecond / 1024)) + "Kb";
                else downloadSpeedText = String.format("%.2f", (downloadBytesPerSecond / megabyte)) + "Mb";

                downloadSpeedText += "/s";

                // The handler was built with the looper of the thread that created the instance,
                // so the listener runs there and reads the latest text when the runnable executes.
                downloadSpeedChangeHandler.post(downloadSpeedChangeRunnable);

                lastCalcTime = currentTime;
                loadedBytes = 0;
            }
        }else
            lastCalcTime=currentTime;
    }


    private String downloadSpeedText="";
    private int loadedBytes=0;
    public interface DownloadSpeedChangeListener{
        void onDownloadSpeedChange(String downloadSpeedText);
    }
    public DownloadSpeedChangeListener downloadSpeedChangeListener;
    private Handler downloadSpeedChangeHandler=new Handler();
    private Runnable downloadSpeedChangeRunnable=new Runnable() {
        @Override
        public void run() {
            if(downloadSpeedChangeListener!=null)
                downloadSpeedChangeListener.onDownloadSpeedChange(downloadSpeedText);
        }
    };

    // 注册网络变化的广播接收器
    private NetworkChangeReceiver networkChangeReceiver;
    /**
     * Registers only once, so repeated loadPatchFiles calls do not add more receivers; only
     * dispose unregisters it.
     */
    private void registerNetworkChangeReceiver()
    {
        if(networkChangeReceiver==null)
        {
            networkChangeReceiver=new NetworkChangeReceiver();
            IntentFilter intentFilter=new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            MyApplication.context.registerReceiver(networkChangeReceiver,intentFilter);
        }
    }
    private void unRegisterNetworkChangeReceiver()
    {
        if(networkChangeReceiver!=null)
        {
            MyApplication.context.unregisterReceiver(networkChangeReceiver);
            networkChangeReceiver=null;
        }
    }
    // 网络变化的广播接收器
    private class NetworkChangeReceiver extends BroadcastReceiver
    {
        /**
         * Only logs connectivity state; downloads do not resume when the network comes back.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
            {
                Log.v("HotPatchMgr","net avialable:"+NetworkUtil.isNetworkConnected(MyApplication.context)+
                        " is4G:"+ NetworkUtil.is4GAvailable(MyApplication.context)+
                                " isWifi:"+NetworkUtil.isWifiAvailable(MyApplication.context)
                );
            }
        }
    }


    /**
     * Before loadPatchFiles this reruns the whole check. After it, failed items go to the end of
     * the queue and the current state is resumed, which also re-enters the finish branch if
     * nothing is left.
     */
    public void retryPatch()
    {
        if (!downloadStarted) // 如果下载还没开始，则开始检查热更版本和更新
            startPatchCheck();
        else
        {
            if(!failedFileList.isEmpty())
            {
                for(int i=0;i<failedFileList.size();i++)
                {
                    patchFileList.add(failedFileList.get(i));
                }
                failedFileList.clear();
            }
            maintainDownload();
        }
    }


    // 解析版本文件，每行格式：uri::md5::size
    private HashMap<String,FileItem> parseVersionFile(String data)
    {
        // Returns null only for null input. Each line looks like "img/a.png::abc::1024"; lines
        // with fewer than three fields or with paths outside the temp directory are dropped, a
        // later duplicate URI replaces an earlier one, and a non-numeric size throws
        // NumberFormatException.
        HashMap<String,FileItem> ret=null;
        if(data==null)
            return ret;
        else
            ret=new HashMap<String,FileItem>();

        String[] lines=data.split("\n");
        for(int i=0;i<lines.length;i++)
        {
            String[] line=lines[i].split("::");
            // 解析出各字段值来
            if(line.length>2 && isInsideDir(Config.PATCH_TEMP_DIR, line[0]))
                ret.put(line[0],new FileItem(line[0],line[1],Integer.parseInt(line[2])));
        }
        return ret;
    }

    // 判断相对路径是否位于指定目录之内
    private boolean isInsideDir(File baseDir, String relativePath)
    {
        // Compares canonical paths and requires the target to start with the base plus a
        // separator, so "a/../../x" and the base itself are rejected; any IOException also counts
        // as outside.
        try {
            String basePath = baseDir.getCanonicalPath();
            String targetPath = new File(baseDir, relativePath).getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }
    /**
     * Each non-empty line becomes a key; the value 1 is only a marker, since callers test
     * membership alone.
     */
    private HashMap<String,Integer> parseAbnormalFileURIs()
    {
        HashMap<String,Integer> ret=new HashMap<String, Integer>();
        if(Config.abnormalFileURIsFile.exists())
        {
            String allURIsText=FileUtil.readToString(Config.abnormalFileURIsFile);
            LogMgr.getInst().addLog("last abnormalFileURIs："+"\n"+allURIsText);
            String[] allURIs=allURIsText.split("\n");
            for(int i=0;i<allURIs.length;i++)
            {
                if(allURIs[i].length()>0)
                    ret.put(allURIs[i],1);
            }
        }
        return ret;
    }


    private class FileItem{
        public String uri="",md5="";
        public boolean isAbnormalFile=false;
        public int size=0;

        public FileItem(String uri,String md5,int size){
            this.uri=uri;
            this.md5=md5;
            this.size=size;
        }
        public String getVersion()
        {
            String ver="";
            if(!isAbnormalFile) // 如果正常文件，则版本号就是md5值
                ver=this.md5;
            else // 如果异常文件，则版本号是md5值加上以10分钟为单位的时间戳，以此规避缓存
            {
                // The suffix is milliseconds divided by 600000. For example, at 1,200,000 ms the
                // version is md5-2, so retries within the same ten-minute window reuse one URL.
                ver=this.md5+"-"+(System.currentTimeMillis()/(1000*60*10));
                Log.v(TAG,"abnormal file:"+uri+" ver:"+ver);
            }
            return ver;
        }
    }

    /**
     * 释放内存
     */
    public static void dispose()
    {
        // Unregisters the receiver and drops every listener before clearing the instance; a
        // runnable already posted to the handler can still run.
        if(instance!=null)
        {
            instance.unRegisterNetworkChangeReceiver();
            instance.callback=null;
            instance.onPatchCheckCallback=null;
            instance.onPatchCheckFailedCallback=null;
            instance.versionFileLoadProgressListener=null;
            instance = null;
        }
    }

}// class
