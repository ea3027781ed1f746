/*
 * Turns a map into a JSON object string. It returns null when the map is null or when building the
 * JSONObject throws; in that case the message is logged and the stack trace printed.
 */
package com.priteno.cameraremoteround.utils;

import android.util.Log;

import java.util.Map;

import org.json.JSONObject;

public class JSONUtils {
    private static final String TAG = "[PCR]JSONUtils";

    public static String toJson(Map params) {
        String jsonString = null;
        try {
            if (params != null) {
                JSONObject jsonObject = new JSONObject(params);
                jsonString = jsonObject.toString();
            }
        } catch (Exception e) {
            Log.e(TAG, "## " + e.getMessage() + " ##");
            e.printStackTrace();
        }
        return jsonString;
    }
}
