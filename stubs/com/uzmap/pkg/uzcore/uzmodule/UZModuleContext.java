package com.uzmap.pkg.uzcore.uzmodule;

import java.util.function.BiConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the hybrid-app engine's call context, which no registry serves: one call of a
 * page's script, module.NAME({params}, callback). It holds the call's params, and hands every
 * reply to whoever made it, as the engine hands it to the script's callback.
 */
public class UZModuleContext {
    private final JSONObject mParams;
    private final BiConsumer<JSONObject, Boolean> mReplies;

    /** replies gets each reply's JSON (null for an empty one) and whether the callback ends. */
    public UZModuleContext(JSONObject params, BiConsumer<JSONObject, Boolean> replies) {
        mParams = params;
        mReplies = replies;
    }

    public String optString(String name) {
        return mParams.optString(name);
    }

    public String optString(String name, String fallback) {
        return mParams.optString(name, fallback);
    }

    public boolean isNull(String name) {
        return mParams.isNull(name);
    }

    public JSONObject optJSONObject(String name) {
        return mParams.optJSONObject(name);
    }

    public JSONArray optJSONArray(String name) {
        return mParams.optJSONArray(name);
    }

    public boolean optBoolean(String name, boolean fallback) {
        return mParams.optBoolean(name, fallback);
    }

    public void success(JSONObject json, boolean delete) {
        mReplies.accept(json, delete);
    }
}
