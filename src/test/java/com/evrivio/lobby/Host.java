package com.evrivio.lobby;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The page's part, for the example and the tests: starts MainActivity and runs calls through the
 * plugins that its host loaded, printing every result sent back.
 */
public class Host {

    /**
     * setup() takes the activity through create, start and resume, so the plugins are loaded
     * before any call.
     */
    public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    /**
     * Keyed by callback id. The lists are synchronized because plugins may answer from their own
     * threads.
     */
    private final Map<String, List<String>> results = Collections.synchronizedMap(new HashMap<String, List<String>>());
    private int nextId;

    /** The activity's web view, found as CordovaActivity.createViews gives it id 100. */
    public CordovaWebView webView() {
        return ((CordovaWebViewEngine.EngineView) controller.get().findViewById(100)).getCordovaWebView();
    }

    public CordovaPlugin plugin(String service) {
        return webView().getPluginManager().getPlugin(service);
    }

    /** Runs one call as the host's PluginManager does; returns its callback id. */
    public String call(String service, String action, String jsonArgs) throws JSONException {
        // Ids are unique within one Host only, for example "ResProxy.start#1".
        final String id = service + "." + action + "#" + (++nextId);
        results.put(id, Collections.synchronizedList(new ArrayList<String>()));
        CallbackContext callback = new CallbackContext(id, webView()) {
            @Override
            public void sendPluginResult(PluginResult result) {
                // as CallbackContext does: nothing more once a result did not keep the callback
                synchronized (this) {
                    if (finished) {
                        return;
                    }
                    finished = !result.getKeepCallback();
                }
                record(id, result);
            }
        };
        try {
            // A false return means an unknown action, answered as INVALID_ACTION as the real
            // PluginManager does.
            if (!plugin(service).execute(action, new JSONArray(jsonArgs), callback)) {
                callback.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            }
        } catch (JSONException e) {
            callback.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.getMessage()));
        }
        return id;
    }

    private void record(String id, PluginResult result) {
        // getStatus is the enum ordinal, so 1 gives "OK".
        StringBuilder line = new StringBuilder(PluginResult.Status.values()[result.getStatus()].name());
        if (result.getKeepCallback()) {
            line.append(" keep");
        }
        if (result.getMessageType() == PluginResult.MESSAGE_TYPE_MULTIPART) {
            for (int i = 0; i < result.getMultipartMessagesSize(); i++) {
                line.append(i == 0 ? " " : " | ").append(result.getMultipartMessage(i).getMessage());
            }
        } else {
            // The message is JSON text, so strings come back quoted, as in OK "OK".
            line.append(" ").append(result.getMessage());
        }
        System.out.println(id + ": " + line);
        results.get(id).add(line.toString());
    }

    /** The results sent back to a call so far. */
    public List<String> results(String id) {
        // The copy is made under the list's lock, which a synchronized list needs for iteration.
        // An id that call never returned throws NullPointerException.
        synchronized (results.get(id)) {
            return new ArrayList<String>(results.get(id));
        }
    }

    /** Idles the main looper until the call has count results, or ms milliseconds pass. */
    public List<String> await(String id, int count, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // Results posted to the main looper arrive only while it is idled, so this loop idles
        // rather than waits.
        while (results(id).size() < count && System.currentTimeMillis() < end) {
            idle(10);
        }
        return results(id);
    }

    /** Idles the main looper for ms milliseconds, for results that come later. */
    public void idle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // do-while, so the looper is idled at least once even when ms is 0.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        } while (System.currentTimeMillis() < end);
    }

    /** Runs a line of a calls file: pause, resume, destroy, or "Service action [args]". */
    public void run(String line) throws Exception {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        } else if (line.equals("pause")) {
            controller.pause();
        } else if (line.equals("resume")) {
            controller.resume();
        } else if (line.equals("destroy")) {
            destroy();
        } else {
            // The split keeps at most 3 parts, so args that contain spaces stay whole. A line of
            // one word throws.
            String[] parts = line.split("\\s+", 3);
            call(parts[0], parts[1], parts.length > 2 ? parts[2] : "[]");
        }
        // Gives results that come later time to be printed before the next line runs.
        idle(500);
    }

    public void destroy() {
        controller.pause().stop().destroy();
        // Runs the work that the lifecycle calls posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
