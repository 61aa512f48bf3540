/*
 * Checks the HUD view through the module's addHUD, hideHUD, showHUD and closeHUD calls, and checks
 * that recognition volume drives it. Each test starts a fresh host. addHud reads the id from the
 * newest addHUD reply and looks that id up in the module's getDialogViews map, so the assertions
 * act on the very view the module inserted.
 */
package com.dorrobex.sdk.voiceRecognizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RelativeLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HudTest extends Hosted {
    private RecognizerDialogView addHud(String params) throws Exception {
        host.call("addHUD", params);
        // Takes the last reply rather than the first, so a second addHud in the same test gets its
        // own view.
        String id = new JSONObject(replies("addHUD").get(replies("addHUD").size() - 1)).getString("id");
        return host.module.getDialogViews().get(id);
    }

    @Test
    public void aHudIsPlacedAtItsRectShownHiddenAndClosed() throws Exception {
        host.start(null);
        // Rect values are in dp, so each layout value is compared after scaling by density; at
        // density 2, an x of 10 becomes a 20 px left margin.
        RecognizerDialogView hud = addHud("{\"rect\":{\"x\":10,\"y\":20,\"w\":100,\"h\":40}}");
        float density = hud.getResources().getDisplayMetrics().density;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) hud.getLayoutParams();
        // The view must sit directly in the host's window.
        assertSame(host.window, hud.getParent());
        assertEquals(Math.round(10 * density), params.leftMargin);
        assertEquals(Math.round(20 * density), params.topMargin);
        assertEquals(Math.round(100 * density), params.width);
        assertEquals(Math.round(40 * density), params.height);
        String id = new JSONObject(replies("addHUD").get(0)).getString("id");
        host.call("hideHUD", "{\"id\":\"" + id + "\"}");
        assertEquals(View.GONE, hud.getVisibility());
        host.call("showHUD", "{\"id\":\"" + id + "\"}");
        assertEquals(View.VISIBLE, hud.getVisibility());
        host.call("closeHUD", "{\"id\":\"" + id + "\"}");
        // closeHUD detaches the view from the window, not just hides it.
        assertNull(hud.getParent());
        // A call with no rect falls back to MATCH_PARENT size and zero margins.
        RecognizerDialogView full = addHud("{}");
        assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, full.getLayoutParams().width);
        assertEquals(0, ((RelativeLayout.LayoutParams) full.getLayoutParams()).leftMargin);
    }

    @Test
    public void theRecognitionVolumeDrivesTheBarUntilRecognizeStop() throws Exception {
        host.start(goforward());
        host.call("createUtility", "{\"android_appid\":\"demo\"}");
        RecognizerDialogView hud = addHud("{\"alphas\":[1,0.5],\"gradientColors\":[\"#ff5722\",\"#ffc107\"]}");
        host.call("recognizeStart", "{}");
        long end = System.currentTimeMillis() + 5000;
        // Polls in 40 ms steps for up to 5 s until some volume reaches the view; goforward's
        // speech is expected to lift mLineLength above 0.
        while (hud.mLineLength == 0 && System.currentTimeMillis() < end) {
            host.pass(40);
        }
        assertTrue(hud.mLineLength > 0);
        host.call("recognizeStop", "{}");
        // Half a second of looper time lets the reset that follows recognizeStop reach the view
        // and bring mLineLength back to 0.
        host.pass(500);
        assertEquals(0, hud.mLineLength);
    }
}
