/*
 * Downloads one file to dirPath/fileURI (making folders) off the UI thread and keeps the md5 of
 * what was saved. onProgressListener hears, on the download thread, the bytes read since its last
 * call; the callback runs on the UI thread.
 */
package com.xm4399.ytzg;

import android.os.Handler;

import com.xm4399.ytzg.utils.HttpUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;

/**
 * 文件下载
 */
public class FileDownloadHelper {

    public interface Callback {
        void onComplete(FileDownloadHelper helper);
        void onError(FileDownloadHelper helper, String errMsg);
    }

    public interface OnProgressListener {
        void onProgress(int bytesTotal, int bytesLoaded);
    }

    public String fileURI;
    public String md5;
    public OnProgressListener onProgressListener;

    /**
     * new Handler() binds to the looper of the thread that builds this helper, so the helper has
     * to be created on the UI thread for the callback to land there.
     */
    private final Handler handler = new Handler();

    public void download(final String url, final String dirPath, final String fileURI, final Callback callback) {
        // fileURI is set before the thread starts, so a Callback shared by several helpers can
        // tell from the helper which file finished.
        this.fileURI = fileURI;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    save(url, new File(dirPath, fileURI));
                    post(callback, null);
                } catch (Exception e) {
                    // Any failure, including the non-2xx status that HttpUtil.open throws, arrives
                    // as e.toString(), so errMsg is never null on this path.
                    post(callback, e.toString());
                }
            }
        }).start();
    }

    private void save(String url, File file) throws Exception {
        file.getParentFile().mkdirs();
        HttpURLConnection conn = HttpUtil.open(url);
        MessageDigest digest = MessageDigest.getInstance("MD5");
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            // getContentLength gives -1 when the server sends no length, and the listener receives
            // that -1 as its total.
            int total = conn.getContentLength();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                // The digest is fed exactly the bytes that were written, so md5 describes the
                // saved file. md5 is assigned only after the loop ends without an exception, so a
                // failed download leaves md5 at its earlier value.
                digest.update(buffer, 0, n);
                if (onProgressListener != null) {
                    onProgressListener.onProgress(total, n);
                }
            }
        } finally {
            conn.disconnect();
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            // "%02x" keeps the leading zero: byte 0x0a gives "0a", so the 16 digest bytes always
            // make 32 hex characters.
            hex.append(String.format("%02x", b));
        }
        md5 = hex.toString();
    }

    private void post(final Callback callback, final String errMsg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A null errMsg is the only success signal.
                if (errMsg == null) {
                    callback.onComplete(FileDownloadHelper.this);
                } else {
                    callback.onError(FileDownloadHelper.this, errMsg);
                }
            }
        });
    }
}
