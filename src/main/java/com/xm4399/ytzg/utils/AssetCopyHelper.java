/*
 * Copies the game files that the bundled version list names (uri::md5::size lines) from assets
 * into the local game folder off the UI thread, reporting progress, completion or the first
 * failure on the UI thread.
 */
package com.xm4399.ytzg.utils;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 拷贝游戏资源
 */
public class AssetCopyHelper {

    public interface FilesCopyCallback {
        void onProgress(int totalFileCount, int copiedFileCount);
        void onCopyComplete();
        void onCopyFailed(Exception e);
    }

    /**
     * The handler is bound to the looper of the thread that constructs this helper, which is where
     * every callback runs.
     */
    private final Handler handler = new Handler();

    public void copyGameFiles(final Context context, final String assetDir, final String versionListAsset,
                              final File toDir, final FilesCopyCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // readTextFile returns null for a missing or unreadable asset. That null becomes a
                // FileNotFoundException naming the list.
                String list = AssetUtil.readTextFile(context, versionListAsset);
                if (list == null) {
                    fail(callback, new FileNotFoundException(versionListAsset));
                    return;
                }
                // Blank lines yield an empty uri and are skipped, but they still count toward
                // total. For example, "a.js::x::10\n\nb.png::y::20" gives a total of 3 with
                // progress 1, 2, 3.
                String[] lines = list.split("\n");
                final int total = lines.length;
                for (int i = 0; i < total; i++) {
                    // Only the first field is used, and the md5 and size are not checked here.
                    // trim also strips a trailing "\r".
                    String uri = lines[i].split("::")[0].trim();
                    if (uri.length() > 0) {
                        // The same relative uri names both the asset under assetDir and the target
                        // under toDir.
                        Exception e = AssetUtil.copyFiles(context, assetDir + "/" + uri, new File(toDir, uri));
                        if (e != null) {
                            // The first failure ends the run, and onCopyComplete is then never
                            // posted.
                            fail(callback, e);
                            return;
                        }
                    }
                    // copied is i + 1, so the last progress call has copied equal to total.
                    final int copied = i + 1;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onProgress(total, copied);
                        }
                    });
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCopyComplete();
                    }
                });
            }
        }).start();
    }

    private void fail(final FilesCopyCallback callback, final Exception e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onCopyFailed(e);
            }
        });
    }
}
