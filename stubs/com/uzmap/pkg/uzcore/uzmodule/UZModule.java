package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZWebView;

/**
 * Stand-in for the hybrid-app engine's module base class, which no registry serves. The
 * engine makes one module for a page's window; the module reaches the Activity, the app's
 * paths and the window through it.
 */
public class UZModule {
    private final UZWebView mWebView;

    public UZModule(UZWebView webView) {
        mWebView = webView;
    }

    public Context getContext() {
        return mWebView.getContext();
    }

    public Activity context() {
        return (Activity) mWebView.getContext();
    }

    /**
     * "widget://x" (the app's packaged pages) gives "file:///android_asset/widget/x", "fs://x"
     * gives "file://" + the app's files dir + "/x", any other path p gives "file://" + p.
     */
    public String makeRealPath(String path) {
        if (path.startsWith("widget://")) {
            return "file:///android_asset/widget/" + path.substring("widget://".length());
        }
        if (path.startsWith("fs://")) {
            return "file://" + getContext().getFilesDir() + "/" + path.substring("fs://".length());
        }
        return "file://" + path;
    }

    public void insertViewToCurWindow(View view, RelativeLayout.LayoutParams params) {
        mWebView.addView(view, params);
    }

    public void removeViewFromCurWindow(View view) {
        mWebView.removeView(view);
    }
}
