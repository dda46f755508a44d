/*
 * Collects request parameters as strings in insertion order and renders them as key=value pairs
 * joined by ampersands.
 */
package com.rsdk.msdk.http;

import java.util.LinkedHashMap;
import java.util.Map;

/** Request parameters, kept in the order they were put. */
public class RequestParams {
    /**
     * LinkedHashMap keeps first-insertion order; putting an existing key again replaces its value
     * but keeps its place.
     */
    private final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

    public void put(String key, long value) {
        params.put(key, String.valueOf(value));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // The ampersand goes before every pair but the first, so a=1 then b=2 gives "a=1&b=2",
            // and no params give "".
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return sb.toString();
    }
}
