/*
 * Drives the analytics module as its JavaScript caller would, on a Robolectric application, and
 * checks what it reports as sent. Each test calls init, then startSession, then queues events or
 * page views, then calls send. The sent entries are read back from Robolectric's captured log
 * under the tag INFOnline. Only messages that contain " sent: " are kept, in log order.
 */
package com.velvovia.oewaanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RNOewaAnalyticsModuleTest {
    private RNOewaAnalyticsModule module;

    @Before
    public void getModule() {
        // Casts the first module the package creates, so this relies on the analytics module being
        // listed first.
        module = (RNOewaAnalyticsModule) new RNOewaAnalyticsPackage()
                .createNativeModules(new ReactApplicationContext(RuntimeEnvironment.getApplication())).get(0);
    }

    private static List<String> sent() {
        List<String> sent = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("INFOnline")) {
            if (item.msg.contains(" sent: ")) {
                sent.add(item.msg);
            }
        }
        return sent;
    }

    @Test
    public void loggedEventsAreSentWithTheirParams() {
        module.init("ellalin", false);
        module.startSession();
        module.logEvent("search", "results", "shop", new JavaOnlyMap(Collections.singletonMap("query", "boots")));
        module.pageView("appeared", "home", "1", new JavaOnlyMap(Collections.singletonMap("section", "news")));
        module.pageView("refreshed", "home", "1", new JavaOnlyMap(Collections.<String, Object>emptyMap()));
        module.pageView("disappeared", "home", "1", new JavaOnlyMap(Collections.<String, Object>emptyMap()));
        module.send();

        List<String> sent = sent();
        assertEquals(4, sent.size());
        assertEquals("ellalin sent: search results shop {query=boots}", sent.get(0));
        // A page view's kind comes back capitalized after "view": appeared gives "view Appeared",
        // and the map follows the other fields.
        assertEquals("ellalin sent: view Appeared home 1 {section=news}", sent.get(1));
        assertTrue(sent.get(2).contains("view Refreshed"));
        assertTrue(sent.get(3).contains("view Disappeared"));

        // The count must stay 4, so a second send may not send the already sent entries again.
        module.send();
        assertEquals(4, sent().size());
    }

    @Test
    public void anOptedOutSessionSendsNothing() {
        // With true as the second argument, nothing may be logged as sent.
        module.init("ellalin", true);
        module.startSession();
        module.pageView("appeared", "home", "1", new JavaOnlyMap(Collections.<String, Object>emptyMap()));
        module.send();

        assertTrue(sent().isEmpty());
    }
}
