package jp.jallatix.plugin.android.fantomPlugin;

import org.json.JSONObject;

import java.util.List;

final class Utils {
    static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * True when the key is absent, JSON null or an empty string.
     */
    static boolean isNullOrEmpty(JSONObject json, String key) {
        // isNull is checked first because optString reads JSON null as the text "null".
        return json == null || json.isNull(key) || json.optString(key).isEmpty();
    }

    /**
     * True when the key is absent, JSON null, not a number, or not above 0.
     */
    static boolean isNullOrZeroOrNegative(JSONObject json, String key) {
        // With a fallback of 0, a value that is not a number counts as not above 0.
        return json == null || json.isNull(key) || json.optInt(key, 0) <= 0;
    }

    static boolean isNullOrZeroOrNegativeLong(JSONObject json, String key) {
        return json == null || json.isNull(key) || json.optLong(key, 0) <= 0;
    }

    static int[] toIntArray(List<Integer> list) {
        int[] array = new int[list.size()];
        for (int i = 0; i < array.length; i++) {
            // A null element throws NullPointerException on unboxing.
            array[i] = list.get(i);
        }
        return array;
    }

    static String join(String separator, List<String> list) {
        return String.join(separator, list);
    }
}
