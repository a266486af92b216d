/*
 * Keeps the device, account, channel, site and sub-app identity, and writes one row into the
 * events table for each queued event, stamped with that identity and the current time. init sets
 * the identity and opens the database, and the setters change the identity for later rows only.
 */
package com.evrivio.sdanalytics;

import android.content.ContentValues;
import android.content.Context;

import java.util.Map;

import org.json.JSONObject;

class AnalyticsDataStorage {

    private SQLAnalyticsDataStorage m_db;
    private String m_deviceID;
    private String m_accountID;
    private String m_channelName;
    private String m_siteName;
    private String m_subAppID;

    // Rows are written by the plugin's own threads and Cordova's, so every member is synchronized.
    public synchronized void init(Context context, String deviceID, String accountID, String channelName, String siteName) {
        // A second init closes the earlier helper first, so only one stays open.
        if (m_db != null) {
            m_db.close();
        }
        m_db = new SQLAnalyticsDataStorage(context.getApplicationContext());
        m_deviceID = deviceID;
        m_accountID = accountID;
        m_channelName = channelName;
        m_siteName = siteName;
    }

    public synchronized void setSubAppID(String subAppID) {
        m_subAppID = subAppID;
    }

    public synchronized void setAccountID(String accountID) {
        m_accountID = accountID;
    }

    public void QueueRecord(Context context, String eventID) {
        QueueRecord(context, eventID, null);
    }

    public synchronized void QueueRecord(Context context, String eventID, Map<String, String> data) {
        if (m_db == null) {
            // Opens the database lazily when QueueRecord runs before init; the identity fields are
            // then still null.
            m_db = new SQLAnalyticsDataStorage(context.getApplicationContext());
        }
        ContentValues row = new ContentValues();
        row.put("time", System.currentTimeMillis());
        // Only deviceID is turned from null into an empty string; the other identity columns may
        // be stored as null.
        row.put("deviceID", m_deviceID == null ? "" : m_deviceID);
        row.put("channelName", m_channelName);
        row.put("siteName", m_siteName);
        row.put("accountID", m_accountID);
        row.put("subAppID", m_subAppID);
        row.put("eventID", eventID);
        // Null data becomes "{}"; otherwise the map's entries become the string values of a JSON
        // object.
        row.put("data", (data == null ? new JSONObject() : new JSONObject(data)).toString());
        m_db.getWritableDatabase().insert("events", null, row);
    }
}
