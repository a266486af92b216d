/*
 * Calls the TalkingdataCordova plugin and checks what reaches the analytics SDK, read from the
 * lines it logs under the TalkingDataGA tag.
 */
package com.evrivio.talkingdata;

import static org.junit.Assert.assertEquals;

import com.evrivio.lobby.Host;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TalkingdataCordovaTest {

    private final Host host = new Host();

    @After
    public void tearDown() {
        host.destroy();
    }

    /** What the SDK was given, from its log. */
    private static List<String> sdkLog() {
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TalkingDataGA")) {
            lines.add(item.msg);
        }
        // Clearing the log after reading lets each assertion see only the lines logged since the
        // previous one.
        ShadowLog.clear();
        return lines;
    }

    @Test
    public void eventsReachTheSdk() throws Exception {
        // Start-up alone already reports the activity's resume.
        assertEquals(List.of("resume MainActivity"), sdkLog());
        assertEquals(List.of("OK \"OK\""), host.results(host.call("TalkingdataCordova", "init", "[]")));
        host.call("TalkingdataCordova", "onLogin", "[{\"accountId\":\"acc1\",\"accountName\":\"Ann\"}]");
        host.call("TalkingdataCordova", "onLogin", "[{\"accountId\":\"acc2\",\"accountName\":\"acc2\"}]");
        // A login whose name equals its id logs only the account line, with no name line.
        assertEquals(List.of("account acc1", "account acc1 name Ann", "account acc2"), sdkLog());
        host.call("TalkingdataCordova", "onPay", "[\"order1\", 6, \"alipay\", \"gems\"]");
        // Each pay is logged twice, as a request and then a success, and 6.0 CNY is logged against
        // 60.0, ten times the amount.
        assertEquals(List.of("charge request order1: gems 6.0 CNY for 60.0 by alipay",
                "charge success order1: gems 6.0 CNY for 60.0 by alipay"), sdkLog());
        host.call("TalkingdataCordova", "onConsume", "[2.5, \"sword\"]");
        String event = host.call("TalkingdataCordova", "onEvent", "[\"level\", {\"n\":\"3\"}]");
        assertEquals(List.of("OK \"OK\""), host.results(event));
        // onConsume reaches the SDK as a purchase of one item at the given price.
        assertEquals(List.of("purchase 1 x sword at 2.5", "event level {n=3}"), sdkLog());
        host.controller.pause().resume();
        // Activity pause and resume reach the SDK as well.
        assertEquals(List.of("pause MainActivity", "resume MainActivity"), sdkLog());
        assertEquals(List.of("INVALID_ACTION \"Invalid action\""), host.results(host.call("TalkingdataCordova", "onNothing", "[]")));
    }
}
