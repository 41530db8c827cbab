/*
 * Builds a javascript: URL that calls cordova.fireDocumentEvent with the event name and, when
 * present, a JSON payload as the second argument.
 */
package net.cylatix.cordova.catappult;

import org.json.JSONObject;

public class CordovaEventBuilder {

    private String eventName;
    private String jsonData;

    public CordovaEventBuilder(String eventName) {
        this.eventName = eventName;
    }

    public CordovaEventBuilder withData(String json) {
        this.jsonData = json;
        return this;
    }

    public CordovaEventBuilder withData(JSONObject json) {
        if (null == json) {
            // A null object becomes an empty string, which build treats as no payload.
            return withData("");
        }
        return withData(json.toString());
    }

    public String build() {
        StringBuilder builder = new StringBuilder();
        builder.append("javascript:cordova.fireDocumentEvent('").append(eventName).append("'");

        // Name a with data {"x":1} gives javascript:cordova.fireDocumentEvent('a',{"x":1});
        if (null != jsonData && !"".equals(jsonData)) {
            builder.append(",").append(jsonData);
        }

        builder.append(");");

        return builder.toString();
    }
}
