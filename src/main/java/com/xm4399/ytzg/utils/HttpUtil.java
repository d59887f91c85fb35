/*
 * Loads text over HTTP off the UI thread. A failure (no answer, or a status that is not 2xx) is
 * tried again up to retry more times; the listeners are called on the loading thread
 * (HttpTextLoadHandleHelper posts them to the UI thread). Progress reports the bytes so far.
 */
package com.xm4399.ytzg.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Http工具
 */
public class HttpUtil {

    public interface OnLoadTextListener {
        void onLoadText(String url, String text);
    }

    public interface OnLoadErrorListener {
        void onLoadError(String url, String errMsg);
    }

    public interface OnLoadProgressListener {
        void onLoadProgress(int bytesTotal, int bytesLoaded);
    }

    public static void loadText(final String url, final OnLoadProgressListener onLoadProgressListener,
                                final OnLoadTextListener onLoadTextListener,
                                final OnLoadErrorListener onLoadErrorListener, final int retry) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String errMsg = null;
                for (int i = 0; i <= retry; i++) {
                    try {
                        String text = loadText(url, onLoadProgressListener);
                        onLoadTextListener.onLoadText(url, text);
                        return;
                    } catch (IOException e) {
                        errMsg = e.toString();
                    }
                }
                onLoadErrorListener.onLoadError(url, errMsg);
            }
        }).start();
    }

    private static String loadText(String url, OnLoadProgressListener onLoadProgressListener) throws IOException {
        HttpURLConnection conn = open(url);
        try (InputStream in = conn.getInputStream()) {
            int total = conn.getContentLength();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                if (onLoadProgressListener != null) {
                    onLoadProgressListener.onLoadProgress(total, out.size());
                }
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Opens a GET request; a status that is not 2xx throws.
     */
    public static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(15000);
        int code = conn.getResponseCode();
        if (code < 200 || code >= 300) {
            conn.disconnect();
            throw new IOException("HTTP " + code);
        }
        return conn;
    }
}
