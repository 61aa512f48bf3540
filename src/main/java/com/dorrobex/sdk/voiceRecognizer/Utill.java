package com.dorrobex.sdk.voiceRecognizer;

import android.view.View;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;

/**
 * 视图工具: puts a module's view into the current window at the call's rect.
 */
public class Utill {
    private UZModule mUZModule;

    public Utill(UZModule uZModule) {
        mUZModule = uZModule;
    }

    /**
     * rect {x, y, w, h} is in dp; x and y are 0 when missing, and a missing w or h fills the
     * window.
     */
    public void insertView(View view, UZModuleContext moduleContext) {
        JSONObject rect = moduleContext.optJSONObject("rect");
        if (rect == null) {
            rect = new JSONObject();
        }
        float density = view.getResources().getDisplayMetrics().density;
        int w = rect.has("w") ? Math.round(rect.optInt("w") * density) : RelativeLayout.LayoutParams.MATCH_PARENT;
        int h = rect.has("h") ? Math.round(rect.optInt("h") * density) : RelativeLayout.LayoutParams.MATCH_PARENT;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
        params.setMargins(Math.round(rect.optInt("x", 0) * density), Math.round(rect.optInt("y", 0) * density), 0, 0);
        mUZModule.insertViewToCurWindow(view, params);
    }
}
