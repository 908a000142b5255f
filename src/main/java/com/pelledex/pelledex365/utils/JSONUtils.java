/*
 * Compares JSON trees by structure. The public object comparison and the private array comparison
 * both hand each pair of values to areEqualValues, which recurses into nested objects and arrays
 * and otherwise compares the leaf values.
 */
package com.pelledex.pelledex365.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Deep comparison of JSON values, used to group pages whose upload metadata is the same.
 */
public class JSONUtils {

    /**
     * True when both objects have the same keys and every value is equal, nested objects and
     * arrays compared the same way (arrays in order). Two nulls are equal; null and an object are
     * not.
     */
    public static boolean areEqual(JSONObject first, JSONObject second) throws JSONException {
        if (first == null || second == null) {
            return first == second;
        }
        // Equal length plus every key of first being present in second means the key sets are the
        // same, so second needs no loop of its own.
        if (first.length() != second.length()) {
            return false;
        }
        Iterator<String> keys = first.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!second.has(key)) {
                return false;
            }
            if (!areEqualValues(first.get(key), second.get(key))) {
                return false;
            }
        }
        return true;
    }

    private static boolean areEqual(JSONArray first, JSONArray second) throws JSONException {
        if (first.length() != second.length()) {
            return false;
        }
        for (int i = 0; i < first.length(); i++) {
            // Elements are matched at the same index, so [1, 2] and [2, 1] differ.
            if (!areEqualValues(first.get(i), second.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Numbers are compared by value, so 1 and 1L (or 1.0) read from different sources are equal.
     */
    private static boolean areEqualValues(Object first, Object second) throws JSONException {
        if (first instanceof JSONObject && second instanceof JSONObject) {
            return areEqual((JSONObject) first, (JSONObject) second);
        }
        if (first instanceof JSONArray && second instanceof JSONArray) {
            return areEqual((JSONArray) first, (JSONArray) second);
        }
        if (first instanceof Number && second instanceof Number) {
            return ((Number) first).doubleValue() == ((Number) second).doubleValue();
        }
        // Other leaves, such as strings, booleans and JSONObject.NULL, use equals, so mixed types
        // differ: the string "1" never equals the number 1, and an object never equals an array.
        return first.equals(second);
    }
}
