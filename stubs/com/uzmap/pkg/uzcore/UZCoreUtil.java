package com.uzmap.pkg.uzcore;

import android.graphics.Color;

/**
 * Stand-in for the hybrid-app engine's utility class, which no registry serves: only the
 * colour parsing that modules call.
 */
public class UZCoreUtil {
    /**
     * Reads "#rgb", "#rrggbb", "#aarrggbb", "rgb(r,g,b)" and "rgba(r,g,b,a)" (a from 0 to 1)
     * into an Android colour int.
     */
    public static int parseColor(String color) {
        String text = color.trim();
        if (text.startsWith("rgb")) {
            String[] parts = text.substring(text.indexOf('(') + 1, text.indexOf(')')).split(",");
            int alpha = 255;
            if (parts.length == 4) {
                alpha = Math.round(Float.parseFloat(parts[3].trim()) * 255);
            }
            return Color.argb(alpha, Integer.parseInt(parts[0].trim()),
                    Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
        }
        if (text.length() == 4 && text.charAt(0) == '#') {
            text = "#" + text.charAt(1) + text.charAt(1) + text.charAt(2) + text.charAt(2)
                    + text.charAt(3) + text.charAt(3);
        }
        return Color.parseColor(text);
    }
}
