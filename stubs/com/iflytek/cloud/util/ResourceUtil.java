package com.iflytek.cloud.util;

import android.content.Context;

/**
 * Stand-in for the speech SDK's resource helper, which no registry serves. Its resource path
 * names where the wakeuper reads its wake-word file: "assets|" and a path in the app's assets,
 * or "path|" and a file path.
 */
public class ResourceUtil {
    public enum RESOURCE_TYPE { assets, path }

    public static String generateResourcePath(Context context, RESOURCE_TYPE type, String path) {
        return type.name() + "|" + path;
    }
}
