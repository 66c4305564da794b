package com.valtavia.library.utils.log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Pretty-prints a JSON text for the log; anything that is not JSON comes back unchanged. */
public class JsonFormat {
    public static String format(String json) {
        if (json == null) {
            return null;
        }
        String s = json.trim();
        try {
            if (s.startsWith("{")) {
                return new JSONObject(s).toString(4);
            }
            if (s.startsWith("[")) {
                return new JSONArray(s).toString(4);
            }
        } catch (JSONException ignored) {
        }
        return json;
    }
}
