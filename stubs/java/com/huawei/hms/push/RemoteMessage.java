// Stand-in for the Huawei push SDK's data message (com.huawei.hms.push.RemoteMessage), which no
// registry here serves: the data string the sender put in the message, and the same data read as
// a key/value map when it is a JSON object.
package com.huawei.hms.push;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RemoteMessage {
    private final String data;

    public RemoteMessage(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }

    /** The data's top-level fields as strings; empty when the data is not a JSON object. */
    public Map<String, String> getDataOfMap() {
        Map<String, String> map = new HashMap<>();
        if (data == null) {
            return map;
        }
        try {
            JSONObject object = new JSONObject(data);
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, object.isNull(key) ? null : String.valueOf(object.get(key)));
            }
        } catch (JSONException notAnObject) {
            map.clear();
        }
        return map;
    }
}
