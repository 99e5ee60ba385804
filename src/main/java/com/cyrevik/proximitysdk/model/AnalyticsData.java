/*
 * Nests the payload and event types that EventStore fills. An event becomes a JSON object through
 * toJson and is rebuilt from one through the JSONObject constructor, which is how pending events
 * survive as stored text.
 */
package com.cyrevik.proximitysdk.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Analytics as the backend takes them: a payload of events, each with its type, time and data.
 */
public class AnalyticsData {
    public static class AnalyticsBatch {
        public static class AnalyticsPayload {
            public List<AnalyticsEvent> events;

            public static class AnalyticsEvent {
                public final String type;
                public final long time;
                public final JSONObject data;

                public AnalyticsEvent(String type, long time, JSONObject data) {
                    this.type = type;
                    this.time = time;
                    this.data = data;
                }

                /**
                 * Throws JSONException when type, time or data is missing or of the wrong kind, so
                 * a half-written entry never becomes an event.
                 */
                public AnalyticsEvent(JSONObject json) throws JSONException {
                    this(json.getString("type"), json.getLong("time"), json.getJSONObject("data"));
                }

                public JSONObject toJson() throws JSONException {
                    return new JSONObject().put("type", type).put("time", time).put("data", data);
                }
            }
        }
    }
}
