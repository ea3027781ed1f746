/*
 * Fluent builder: init gives an empty builder, each put adds a pair and returns the same builder,
 * and build turns the pairs into a JSON object string.
 */
package com.priteno.cameraremoteround.utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JSONBuilder {
    /**
     * A raw HashMap, so a repeated key keeps its last value and key order in the output is not
     * fixed.
     */
    private Map map = new HashMap();

    private JSONBuilder() {
    }

    public static JSONBuilder init() {
        return new JSONBuilder();
    }

    public JSONBuilder put(String key, Object value) {
        map.put(key, value);
        return this;
    }

    public String build() {
        return new JSONObject(map).toString();
    }

}
