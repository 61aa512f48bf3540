/*
 * Checks createUtility's replies, the null-helper replies of the config calls, and the event
 * listener registry kept per name. Calls run one at a time on the test thread through the host, so
 * each reply list holds exactly what those calls sent, in order.
 */
package com.dorrobex.sdk.voiceRecognizer;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModuleTest extends Hosted {
    @Test
    public void createUtilityWithAnAppIdSucceeds() throws Exception {
        host.start(null);
        host.call("createUtility", "{\"android_appid\":\"demo\"}");
        assertEquals(Arrays.asList("{\"status\":true,\"msg\":\"成功\"}"), replies("createUtility"));
    }

    @Test
    public void anEmptyAppIdIsRefusedAndLeavesTheHelpersNull() throws Exception {
        host.start(null);
        // An empty android_appid fails createUtility; after that, each config call replies with a
        // failure naming its own helper as null instead of throwing.
        host.call("createUtility", "{\"android_appid\":\"\"}");
        host.call("recognizeConfig", "{}");
        host.call("readConfig", "{}");
        host.call("wakeupConfig", "{}");
        assertEquals(Arrays.asList("{\"status\":false,\"msg\":\"createUtility失败\"}"), replies("createUtility"));
        assertEquals(Arrays.asList("{\"status\":false,\"msg\":\"mAboutRecognize is null\"}"), replies("recognizeConfig"));
        assertEquals(Arrays.asList("{\"status\":false,\"msg\":\"mAboutRead is null\"}"), replies("readConfig"));
        assertEquals(Arrays.asList("{\"status\":false,\"msg\":\"mAboutWakeup is null\"}"), replies("wakeupConfig"));
    }

    @Test
    public void aListenerGetsItsEventUntilRemoved() throws Exception {
        host.start(null);
        host.call("createUtility", "{\"android_appid\":\"demo\"}");
        host.call("addEventListener", "{\"name\":\"readCancel\"}");
        // stopRead sends readCancel even when nothing is being read, which makes it an easy way to
        // fire the event.
        host.call("stopRead", "{}");
        assertEquals(Arrays.asList("null"), replies("readCancel"));
        host.call("removeEventListener", "{\"name\":\"readCancel\"}");
        host.call("stopRead", "{}");
        // After removeEventListener, the second stopRead adds no line, so the list still holds the
        // single null event.
        assertEquals(Arrays.asList("null"), replies("readCancel"));
    }
}
