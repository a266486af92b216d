/*
 * Checks that the Cordova host built on MainActivity maps each service name to the plugin class
 * configured for it. It compares class names, so no plugin class needs to be imported.
 */
package com.evrivio.lobby;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Each test gets a fresh host, and so a fresh activity; tearDown destroys it.
     */
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.destroy();
    }

    @Test
    public void hostLoadsThePluginsFromConfig() {
        assertEquals("com.evrivio.sdanalytics.CordovaAnalytics", host.plugin("CordovaAnalytics").getClass().getName());
        assertEquals("com.evrivio.talkingdata.TalkingdataCordova", host.plugin("TalkingdataCordova").getClass().getName());
        assertEquals("com.evrivio.videobackground.VideoBackground", host.plugin("VideoBackground").getClass().getName());
        assertEquals("lantanix.plugins.guopan.GuopanSDKCordova", host.plugin("GuopanSDKCordova").getClass().getName());
    }
}
