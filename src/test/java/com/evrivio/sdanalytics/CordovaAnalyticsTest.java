/*
 * Drives the CordovaAnalytics plugin through the host and checks what it leaves behind. That means
 * rows in the events table of sdanalytics.db, the device id kept in an internal file, an external
 * file and the default shared preferences, and the JSON that getInfo answers. Rows are read
 * straight from the database after the calls, so each test sees which columns an event carried.
 */
package com.evrivio.sdanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.evrivio.lobby.Host;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CordovaAnalyticsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private Host host;

    @Before
    public void setUp() {
        // Mounts external storage so the plugin can keep the external copy of the device id that
        // the recovery test relies on.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
    }

    @After
    public void tearDown() {
        host.destroy();
    }

    /** The rows of an event: deviceID, accountID, subAppID and data (its keys sorted), split by |. */
    private List<String> rows(String eventID) throws Exception {
        List<String> rows = new ArrayList<String>();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("sdanalytics.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        // Only these four columns are compared; time, channelName and siteName are not read.
        try (Cursor c = db.rawQuery("SELECT deviceID, accountID, subAppID, data FROM events WHERE eventID = ?",
                new String[] {eventID})) {
            while (c.moveToNext()) {
                JSONObject data = new JSONObject(c.getString(3));
                // The TreeMap orders the keys, so rows compare as stable strings whatever key
                // order the JSON keeps.
                Map<String, String> sorted = new TreeMap<String, String>();
                for (Iterator<String> keys = data.keys(); keys.hasNext();) {
                    String key = keys.next();
                    sorted.put(key, data.getString(key));
                }
                // Concatenation prints a null column as "null" and an empty one as nothing. So
                // "udid||null|{}" means an empty accountID and a null subAppID.
                rows.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + sorted);
            }
        }
        db.close();
        return rows;
    }

    private String udid() throws Exception {
        String info = host.results(host.call("CordovaAnalytics", "getInfo", "[[]]")).get(0);
        // Drops the "OK " prefix that Host puts before the message.
        return new JSONObject(info.substring(3)).getString("udid");
    }

    @Test
    public void startUpRecordsDeviceInfoAndActivity() throws Exception {
        String udid = udid();
        assertEquals(32, udid.length());
        // The DeviceInfo row may arrive after start-up, so this polls for up to 100 × 50 ms = 5
        // seconds.
        for (int i = 0; i < 100 && rows("DeviceInfo").isEmpty(); i++) {
            Thread.sleep(50);
        }
        String device = rows("DeviceInfo").get(0);
        assertTrue(device, device.startsWith(udid + "||null|{"));
        assertTrue(device, device.contains("bundleID=com.evrivio.lobby,") && device.contains("os=android,")
                && device.contains("uuid=" + udid) && device.contains("model="));
        // Start-up also records one Active row with empty data.
        assertEquals(List.of(udid + "||null|{}"), rows("Active"));
    }

    @Test
    public void aLostCopyOfTheDeviceIdComesBackFromTheOthers() throws Exception {
        String udid = udid();
        File internal = new File(context.getFilesDir(), "lobbyuuid");
        File external = new File(Environment.getExternalStorageDirectory(), "tencent/.sdadtracid");
        // Each copy holds 16 bytes, against the 32 characters of the udid.
        assertEquals(16, internal.length());
        assertEquals(16, external.length());
        host.destroy();

        // With the internal file and the preference both gone, only the external copy is left for
        // the new host to restore the id from.
        assertTrue(internal.delete());
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("xd.lobby.uuid").commit();
        host = new Host();
        assertEquals(udid, udid());
        assertEquals(16, internal.length());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).contains("xd.lobby.uuid"));
    }

    @Test
    public void getInfoAnswersTheSettingsAndTheMetaDataAskedFor() throws Exception {
        String info = host.results(host.call("CordovaAnalytics", "getInfo", "[[\"LobbySiteName\", \"NoSuchKey\"]]")).get(0);
        JSONObject jo = new JSONObject(info.substring(3));
        assertEquals("official", jo.getString("channelName"));
        assertEquals("lobby", jo.getString("siteName"));
        assertEquals("lobby", jo.getString("LobbySiteName"));
        assertEquals("android", jo.getString("os"));
        // A meta-data key the app lacks is left out of the answer rather than set to null.
        assertTrue(!jo.has("NoSuchKey"));
    }

    @Test
    public void eachEventAddsItsRowWithTheSubAppAndAccount() throws Exception {
        String udid = udid();
        host.call("CordovaAnalytics", "onSubAppStart", "[\"game1\"]");
        host.call("CordovaAnalytics", "onLogin", "[{\"accountId\":\"acc1\"}]");
        host.call("CordovaAnalytics", "onPay", "[\"order1\", 6, \"alipay\", \"gems\"]");
        host.call("CordovaAnalytics", "onConsume", "[2.5, \"sword\"]");
        // org.json accepts = in place of : between a key and its value, so {level=3} parses.
        host.call("CordovaAnalytics", "onEvent", "[{level=3}]");
        String last = host.call("CordovaAnalytics", "onPublicEvent", "[\"share\", {to=friends}]");
        assertEquals(List.of("OK \"OK\""), host.results(last));

        assertEquals(List.of(udid + "||game1|{}"), rows("AppStart"));
        assertEquals(List.of(udid + "|acc1|game1|{}"), rows("Logon"));
        // The pay amount is stored as a double, so 6 becomes 6.0.
        assertEquals(List.of(udid + "|acc1|game1|{Currency=6.0, ItemName=gems, OrderID=order1, PayMethod=alipay}"), rows("Pay"));
        assertEquals(List.of(udid + "|acc1|game1|{ItemName=sword, Price=2.5}"), rows("Consume"));
        assertEquals(List.of(udid + "|acc1|game1|{level=3}"), rows("Event"));
        assertEquals(List.of(udid + "|acc1|game1|{to=friends}"), rows("share"));
    }

    @Test
    public void activityIsRecordedAtMostOnceADay() throws Exception {
        host.controller.pause().resume();
        // Pausing and resuming within the same day adds no second Active row.
        assertEquals(1, rows("Active").size());
        // A stored last report of -1 matches no day, so the next pause records activity again.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("xd.lobby.lastreport", -1).commit();
        host.controller.pause();
        assertEquals(2, rows("Active").size());
        assertEquals(List.of("INVALID_ACTION \"Invalid action\""), host.results(host.call("CordovaAnalytics", "onNothing", "[]")));
    }
}
