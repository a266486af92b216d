/*
 * Plays a background video through the VideoBackground plugin and checks where it sits in the
 * activity's content view and what state the video view is in. The video comes before the web view
 * in child order. The page drives it with pause, resume, stop and watch, and activity pause,
 * resume and destroy and a plugin reset act on it too.
 */
package com.evrivio.videobackground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.evrivio.lobby.Host;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoBackgroundTest {

    private static final String PLAY = "[\"file:///android_asset/www/intro.mp4\", true]";

    private final Host host = new Host();

    @After
    public void tearDown() {
        // Some tests destroy the activity themselves, and it is not destroyed twice.
        if (!host.controller.get().isDestroyed()) {
            host.destroy();
        }
    }

    private ViewGroup content() {
        return host.controller.get().findViewById(android.R.id.content);
    }

    /** The video, or null when none is shown. */
    private VideoView video() {
        View first = content().getChildAt(0);
        // The plugin puts the video first among the content's children, behind the web view drawn
        // after it.
        return first instanceof VideoView ? (VideoView) first : null;
    }

    @Test
    public void playPutsTheVideoBehindTheWebView() throws Exception {
        assertEquals(List.of("OK \"OK\""), host.results(host.call("VideoBackground", "play", PLAY)));
        assertEquals(host.webView().getView(), content().getChildAt(1));
        ShadowVideoView shadow = shadowOf(video());
        assertEquals("android.resource://com.evrivio.lobby/www/intro", shadow.getVideoURIString());
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        // Only one video plays at a time.
        assertEquals(List.of("ERROR \"cannot play:already has a video playing\""),
                host.results(host.call("VideoBackground", "play", PLAY)));
    }

    @Test
    public void watchSendsThePositionUntilTheVideoCompletes() throws Exception {
        host.call("VideoBackground", "play", PLAY);
        video().seekTo(2500);
        String watch = host.call("VideoBackground", "watch", "[]");
        // watch reports the position in seconds with keep, so 2500 ms arrives as 2.5, at least
        // twice within five seconds.
        assertEquals(List.of("OK keep 2.5", "OK keep 2.5"), host.await(watch, 2, 5000).subList(0, 2));
        assertEquals(List.of("ERROR \"already has watcher\""), host.results(host.call("VideoBackground", "watch", "[]")));
        // Completion ends the watcher with a final ERROR "stopped", and idling afterwards adds
        // nothing.
        shadowOf(video()).getOnCompletionListener().onCompletion(null);
        List<String> results = host.results(watch);
        assertEquals("ERROR \"stopped\"", results.get(results.size() - 1));
        host.idle(300);
        assertEquals(results, host.results(watch));
    }

    @Test
    public void aDestroyedActivityGetsNoMorePositions() throws Exception {
        host.call("VideoBackground", "play", PLAY);
        String watch = host.call("VideoBackground", "watch", "[]");
        host.await(watch, 1, 5000);
        // After destroy the watcher sends nothing more, even though the page never stopped it.
        host.destroy();
        List<String> results = host.results(watch);
        host.idle(300);
        assertEquals(results, host.results(watch));
    }

    @Test
    public void thePageControlsTheVideoAndAReloadStopsIt() throws Exception {
        host.call("VideoBackground", "play", PLAY);
        assertEquals(List.of("OK \"OK\""), host.results(host.call("VideoBackground", "pause", "[]")));
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video()).getCurrentVideoState());
        assertEquals(List.of("OK \"OK\""), host.results(host.call("VideoBackground", "resume", "[]")));
        assertEquals(ShadowVideoView.START, shadowOf(video()).getCurrentVideoState());
        assertEquals(List.of("OK \"OK\""), host.results(host.call("VideoBackground", "stop", "[]")));
        // stop removes the video view from the content.
        assertNull(video());

        for (String action : new String[] {"pause", "resume"}) {
            assertEquals(List.of("ERROR \"no video playing\""), host.results(host.call("VideoBackground", action, "[]")));
        }
        assertEquals(List.of("ERROR \"there are no video current playing\""), host.results(host.call("VideoBackground", "watch", "[]")));
        assertEquals(List.of("ERROR \"already stopped\""), host.results(host.call("VideoBackground", "stop", "[]")));

        String play = host.call("VideoBackground", "play", PLAY);
        // A plugin reset, as on a page reload, removes the video; the earlier play keeps its
        // single OK.
        host.webView().getPluginManager().onReset();
        assertNull(video());
        assertEquals(List.of("OK \"OK\""), host.results(play));
        assertEquals(List.of("ERROR \"BACKGROUND_VIDEO: INVALID ACTION\""),
                host.results(host.call("VideoBackground", "rewind", "[]")));
    }

    @Test
    public void theActivityKeepsThePositionAndRestartsOnlyAVideoThePageDidNotPause() throws Exception {
        host.call("VideoBackground", "play", PLAY);
        VideoView video = video();
        video.seekTo(2500);
        host.controller.pause();
        // Pausing the activity keeps the position, so resuming seeks back to 2500 even after the
        // view was moved to 0.
        video.seekTo(0);
        host.controller.resume();
        assertEquals(2500, video.getCurrentPosition());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

        host.call("VideoBackground", "pause", "[]");
        // A video the page paused stays paused across an activity pause and resume, and stays
        // attached.
        host.controller.pause().resume();
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
        assertTrue(video.getParent() != null);
    }
}
