package com.uzmap.pkg.uzcore;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * Stand-in for the hybrid-app engine's page window, which no registry serves: the current
 * window of a page, a plain view group that the host puts in its Activity. Modules insert
 * their views into it.
 */
public class UZWebView extends RelativeLayout {
    public UZWebView(Context context) {
        super(context);
    }
}
