package com.xm4399.ytzg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.tencent.smtt.sdk.WebView;

/** Reads the game WebView (the served X5 WebView over a system WebView, which Robolectric shadows). */
public class Bridge {

    public static android.webkit.WebView webView(Activity activity) {
        WebView view = activity.findViewById(R.id.webView);
        return view == null ? null : (android.webkit.WebView) view.getView();
    }

    /** The page loaded last, or null before the game page. */
    public static String loadedUrl(Activity activity) {
        android.webkit.WebView view = webView(activity);
        return view == null ? null : shadowOf(view).getLastLoadedUrl();
    }
}
