/*
 * Reads and copies files bundled in the APK's assets.
 */
package com.xm4399.ytzg.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * assets工具
 */
public class AssetUtil {

    /**
     * 读取assets中的文本文件，不存在时返回null
     */
    public static String readTextFile(Context context, String assetPath) {
        // A missing asset makes open throw an IOException, so null covers both "absent" and
        // "failed to read".
        try (InputStream in = context.getAssets().open(assetPath)) {
            return new String(FileUtil.readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * 把assets中的文件拷贝到本地文件
     * @return 出错时的异常，成功时为null
     */
    public static Exception copyFiles(Context context, String assetPath, File file) {
        // The parent folders are made first because FileOutputStream does not create them.
        file.getParentFile().mkdirs();
        try (InputStream in = context.getAssets().open(assetPath);
             OutputStream out = new FileOutputStream(file)) {
            FileUtil.copy(in, out);
            return null;
        } catch (IOException e) {
            // The exception is returned rather than thrown, so AssetCopyHelper can hand it to its
            // callback.
            return e;
        }
    }
}
