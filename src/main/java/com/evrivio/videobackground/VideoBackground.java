/*
 * Plays a video full-screen behind the Cordova web view, which is made transparent and kept on top
 * so the page stays visible and interactive. execute routes play, pause, resume, stop and watch;
 * each does its view work inside a Runnable on the UI thread and shares one VideoView field, which
 * stays null while nothing plays. Only one video exists at a time: play fails while one is active,
 * and stop removes it so play can run again. watch registers a single listener that receives the
 * playback position every 100 ms until completion. Lifecycle hooks save and restore the position
 * across Activity pauses.
 */
package com.evrivio.videobackground;

import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.tencent.bugly.crashreport.BuglyLog;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class VideoBackground extends CordovaPlugin {
	private static final String ACTION_WATCH = "watch";
	private static final String ACTION_START = "play";
	private static final String ACTION_STOP = "stop";
	private static final String ACTION_PAUSE = "pause";
	private static final String ACTION_RESUME = "resume";
	private static final String TAG = "BACKGROUND_VIDEO";
	private static final String FILE_EXTENSION = ".mp4";

	/**
	 * The single watch listener. It is kept open with keepCallback so it can receive repeated
	 * position results.
	 */
	CallbackContext progressCallbackContext = null;
	private Timer timer = null;
    /**
     * Playback position in milliseconds, saved in onPause and sought back to in onResume.
     */
    private int pauseRestorePos;
    /**
     * True after a script-requested pause, so onResume does not restart a video the page paused
     * itself.
     */
    private boolean isPlayPaused = false;
	private VideoView videoView = null;

	@Override
	public void initialize(final CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
	}

	/**
	 * Any exception is reported to the callback but still returns true. Only an unknown action
	 * returns false.
	 */
	@Override
	public boolean execute(String action, final JSONArray args,	final CallbackContext callbackContext) throws JSONException {
        boolean ret = true;
		try {
			Log.d(TAG, "ACTION: " + action);
			if (ACTION_START.equals(action)) {
				Start(args, callbackContext);
			} else if (ACTION_STOP.equals(action)) {
				Stop(callbackContext);
			} else if (ACTION_WATCH.equals(action)) {
				watch(callbackContext);
			}else if (ACTION_PAUSE.equals(action)) {
				Pause(callbackContext);
			}else if (ACTION_RESUME.equals(action)) {
				Resume(callbackContext);
			}else {
				callbackContext.error(TAG+": INVALID ACTION");
                ret = false;
			}
		} catch (Exception e) {
			Log.e(TAG, "ERROR: " + e.getMessage(), e);
			callbackContext.error(TAG+": " + e.getMessage());
		}

        return ret;
	}

	/**
	 * Expects args as [url, loop]. Arguments are parsed on the calling thread, before the view
	 * work is posted to the UI thread.
	 */
	private void Start(final JSONArray args, final CallbackContext callbackContext)	throws JSONException {
		String url = args.getString(0);
		final boolean bLoop = args.getBoolean(1);

        BuglyLog.i(TAG, "[PLAY]"+url);

		// Map asset URLs to android.resource URIs without the file extension
		if(url.startsWith("file:///android_asset/")) {
			String packageName = cordova.getActivity().getApplication().getPackageName();
			url = url.replaceFirst("file:///android_asset/", "android.resource://" + packageName + "/");
			url = url.replace(FILE_EXTENSION, "");
		}

		final Uri uri = Uri.parse(url);

        cordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				try {
					// A second play call is rejected until stop clears the field.
					if (videoView != null){
						callbackContext.error("cannot play:already has a video playing");
					}else {
						videoView = new VideoView(cordova.getActivity());
						videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
							@Override
							public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                                BuglyLog.e(TAG, "[onError]"+uri.toString()+" what:"+Integer.toString(what)+" extra:"+Integer.toString(extra));
                                CrashReport.postCatchedException(new Exception("[VideoView]:onError plz check error log for detail"));
								// Returning false lets VideoView carry on with its default error
								// handling, which goes on to call the completion listener. An
								// active watcher then receives "stopped".
								return false;
							}
						});
						videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							@Override
							public void onPrepared(MediaPlayer mediaPlayer) {
									mediaPlayer.setLooping(bLoop);
							}
						});
						videoView.setVideoURI(uri);
						FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
						params.gravity = Gravity.CENTER;
                        View oldView = webView.getView();
						// Clearing the web view background and then bringing it to the front is
						// what lets the video show through underneath the page.
						oldView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
						cordova.getActivity().addContentView(videoView, params);

                        videoView.start();
                        isPlayPaused = false;

                        oldView.bringToFront();
                        oldView.requestFocus();

						callbackContext.success();
					}
				}catch(Exception ex){
					BuglyLog.e(TAG, "videoView error to start:" + ex.getMessage());
                    CrashReport.postCatchedException(ex);
					// The field is reset so a later play call is not blocked by a half-built view.
					videoView = null;
					ex.printStackTrace();
					callbackContext.error(ex.getMessage());
				}
			}
		});
	}

	private void Pause(final CallbackContext callbackContext){
		cordova.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (videoView == null) {
					callbackContext.error("no video playing");
				} else {
					videoView.pause();
                    isPlayPaused = true;
					callbackContext.success();
				}
			}
		});
	}

	private void Resume(final CallbackContext callbackContext){
		cordova.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (videoView == null) {
					callbackContext.error("no video playing");
				} else {
					videoView.start();
                    isPlayPaused = false;
					callbackContext.success();
				}
			}
		});
	}

	/**
	 * callbackContext may be null, as onReset passes, so every reply is guarded.
	 */
	private void Stop(final CallbackContext callbackContext) {
		cordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (videoView != null) {
					if (timer != null) {
						timer.cancel();
					}
					timer = null;
					videoView.stopPlayback();
					((ViewGroup) videoView.getParent()).removeView(videoView);
					videoView = null;
					// Clearing the watcher lets a new watch call register after stop.
					progressCallbackContext = null;
					if(callbackContext != null) {
						callbackContext.success();
					}
				} else {
					if (callbackContext != null) {
						callbackContext.error("already stopped");
					}
				}
			}
		});
	}

	private void watch(final CallbackContext callbackContext) {
		cordova.getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if(videoView == null){
					callbackContext.error("there are no video current playing");
					return ;
				}
				// Only one watcher is allowed. A second call fails until stop clears the field.
				if(progressCallbackContext != null){
					callbackContext.error("already has watcher");
					return ;
				}

				if(timer != null){
					timer.cancel();
					timer = null;
				}

                progressCallbackContext = callbackContext;
                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
						// On completion the timer is cancelled and the watcher's callback ends
						// with an error result "stopped".
						if(timer != null) {
							timer.cancel();
						}
                        callbackContext.error("stopped");
                    }
                });

				timer = new Timer();
				// The first tick comes after 100 ms and repeats every 100 ms. Each tick hops back
				// to the UI thread to read the view.
				timer.schedule(new TimerTask() {
					public void run() {
						cordova.getActivity().runOnUiThread(new Runnable() {
							public void run() {
								if (videoView != null) {
									// Converts milliseconds to seconds, so 2500 becomes 2.5.
									float position = ((float) videoView.getCurrentPosition() / 1000);
									PluginResult result = new PluginResult(
											PluginResult.Status.OK, position);
									result.setKeepCallback(true);
									progressCallbackContext
											.sendPluginResult(result);
								}
							}
						});
					}
				}, 100, 100);
			}
		});
	}

	@Override
	 public void onPause(boolean multitasking) {
        if(videoView != null)
        {
            pauseRestorePos = videoView.getCurrentPosition();
        }
		super.onPause(multitasking);
	 }

	@Override
	public void onResume(boolean multitasking) {
        super.onResume(multitasking);
		if(videoView != null){
			videoView.seekTo(pauseRestorePos);
			// Restarts only if the page had not paused playback through Pause.
			if(!isPlayPaused) {
				videoView.start();
			}
		}
	}

	@Override
	public void onDestroy() {
		// The watcher's timer thread would keep posting to the destroyed activity.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		super.onDestroy();
	}

	@Override
	public void onReset() {
		// Tears down any video when the web view resets, with no callback to answer.
		Stop(null);
	}
}
