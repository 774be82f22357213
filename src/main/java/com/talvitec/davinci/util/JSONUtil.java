package com.talvitec.davinci.util;

import android.os.Bundle;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {
    // Joins field names with commas, as the Graph API's "fields" parameter expects.
    public static String joinFields(List<String> fields) {
        // An empty list gives an empty string.
        return String.join(",", fields);
    }

    // Each value becomes a string parameter; nested objects and arrays keep their JSON text.
    public static Bundle toBundle(JSONObject json) throws JSONException {
        Bundle bundle = new Bundle();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // getString turns numbers and booleans into text, so {"age":30} gives "30".
            bundle.putString(key, json.getString(key));
        }
        return bundle;
    }

    // Nested Bundles become nested objects.
    public static JSONObject jsonFromBundle(Bundle bundle) throws JSONException {
        JSONObject json = new JSONObject();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Other values go through JSONObject.wrap. A value it cannot wrap becomes null, and
            // put then drops the key.
            json.put(key, value instanceof Bundle ? jsonFromBundle((Bundle) value) : JSONObject.wrap(value));
        }
        return json;
    }

    public static JSONArray wrap(List<JSONObject> objects) {
        // Keeps the list order.
        return new JSONArray(objects);
    }
}
