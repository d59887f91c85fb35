/*
 * Build flags and the local file layout. init (run by MyApplication.init) places the game folder,
 * the patch folder and the manifest, version-list and abnormal-file records under the app's
 * storage; the _tmp files stay outside PATCH_TEMP_DIR, whose whole content is moved into
 * LOCAL_BIN_DIR after a patch.
 */
package com.xm4399.ytzg;

import android.content.Context;

import java.io.File;

public class Config {

    public static boolean is4399FN = true;              // FN平台包
    public static boolean isOriPack = false;            // 原包（FNPID为0）
    public static String platFlag = "";                 // 平台标识（ssjjfnplat.txt）
    public static boolean useBackupServer = false;      // 使用备用更新地址
    public static boolean usedX5Browser = false;        // 使用X5内核
    public static boolean debug_ignorePatch = false;    // 调试：不检查热更
    public static boolean debug_isPlatTestPack = false; // 调试：平台测试包
    public static String gameStartUpExtra;              // 游戏启动附加参数

    public static File LOCAL_BIN_DIR;                   // 游戏资源目录
    public static File PATCH_TEMP_DIR;                  // 热更临时目录
    public static File localManifestFile;
    public static File localManifestFile_tmp;
    public static File localVersionListFile;
    public static File localVersionListFile_tmp;
    public static File abnormalFileURIsFile;            // 上次更新异常的文件列表

    public static void init(Context context) {
        File root = context.getFilesDir();
        LOCAL_BIN_DIR = new File(root, "bin");
        PATCH_TEMP_DIR = new File(root, "patch");
        localManifestFile = new File(root, "manifest.json");
        localManifestFile_tmp = new File(root, "manifest.json.tmp");
        localVersionListFile = new File(root, "version.list");
        localVersionListFile_tmp = new File(root, "version.list.tmp");
        abnormalFileURIsFile = new File(root, "abnormalFileURIs.txt");
    }

    /**
     * 创建目录
     */
    public static void createDirectory() {
        LOCAL_BIN_DIR.mkdirs();
        PATCH_TEMP_DIR.mkdirs();
    }
}
