/*
 * Holds the bar settings that callers give and redraws on every change. Each setter stores its
 * value and calls invalidate, so the next onDraw rebuilds every bar from the current alphas,
 * colours, orientation and mLineLength. stop sets mLineLength to 0, and onDraw then draws nothing.
 */
package com.dorrobex.sdk.voiceRecognizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.uzmap.pkg.uzcore.UZCoreUtil;

import java.util.Arrays;

import org.json.JSONArray;

/**
 * 音量反馈视图: draws the recognition volume (0-30) as bars, one for each alphas entry, stacked
 * evenly from top to bottom. Each bar is centred, as long as volume/30 of the view's width, and
 * filled with a linear gradient of gradientColors in mOrientation.
 */
public class RecognizerDialogView extends View {
    /**
     * Used when gradientColors is null or empty, so a bar always gets two colours.
     */
    private static final JSONArray DEFAULT_COLORS = new JSONArray(Arrays.asList("#4A90E2", "#50E3C2"));
    private JSONArray mAlphas;
    private JSONArray mGradientColors;
    private GradientDrawable.Orientation mOrientation = GradientDrawable.Orientation.RIGHT_LEFT;
    /**
     * Level on the 0-30 scale that onDraw divides by; it is package-visible so tests can read it.
     */
    int mLineLength = 0;

    public RecognizerDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAlphas(JSONArray alphas) {
        mAlphas = alphas;
        invalidate();
    }

    public void setGradientColors(JSONArray gradientColors) {
        mGradientColors = gradientColors;
        invalidate();
    }

    public void setmOrientation(GradientDrawable.Orientation orientation) {
        mOrientation = orientation;
        invalidate();
    }

    public void setmLineLength(int lineLength) {
        mLineLength = lineLength;
        invalidate();
    }

    public void stop() {
        setmLineLength(0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Integer maths: a 300 px wide view at level 15 gives 300*15/30 = 150 px, while level 1 on
        // a 20 px view gives 0, so nothing is drawn.
        int length = getWidth() * mLineLength / 30;
        if (length <= 0) {
            return;
        }
        JSONArray gradient = mGradientColors != null && mGradientColors.length() > 0 ? mGradientColors : DEFAULT_COLORS;
        // GradientDrawable is given at least two colours, so a one-entry list is padded by
        // repeating its last entry; ["#ff5722"] becomes that colour twice.
        int[] colors = new int[Math.max(2, gradient.length())];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = UZCoreUtil.parseColor(gradient.optString(Math.min(i, gradient.length() - 1)));
        }
        boolean noAlphas = mAlphas == null || mAlphas.length() == 0;
        int bars = noAlphas ? 1 : mAlphas.length();
        // Bars share the height equally, and the integer remainder stays empty at the bottom; 100
        // px over 3 bars gives 33 px each with 1 px unused.
        int barHeight = getHeight() / bars;
        // Centres the bar, so a 150 px bar in a 300 px view starts at 75.
        int left = (getWidth() - length) / 2;
        for (int i = 0; i < bars; i++) {
            GradientDrawable bar = new GradientDrawable(mOrientation, colors);
            // Each alphas entry scales opacity, and an entry that is not a number counts as 1; 0.5
            // gives Math.round(127.5) = 128.
            bar.setAlpha((int) Math.round(255 * (noAlphas ? 1 : mAlphas.optDouble(i, 1))));
            bar.setBounds(left, i * barHeight, left + length, (i + 1) * barHeight);
            bar.draw(canvas);
        }
    }
}
