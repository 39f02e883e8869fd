/*
 * Stand-in for the ThinkingData Android SDK's first event (stubs/, see README): an event that
 * TDAnalytics.track(TDFirstEventModel) sends once per first check id, the device id by default.
 */
package cn.thinkingdata.analytics.model;

import org.json.JSONObject;

public class TDFirstEventModel {

    public final String eventName;
    public final JSONObject properties;
    public String firstCheckId;

    public TDFirstEventModel(String eventName, JSONObject properties) {
        this.eventName = eventName;
        this.properties = properties;
    }

    public void setFirstCheckId(String firstCheckId) {
        this.firstCheckId = firstCheckId;
    }
}
