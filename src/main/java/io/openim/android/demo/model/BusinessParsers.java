package io.openim.android.demo.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Reads lists out of the business API's data, whose list key differs from call to call. */
public final class BusinessParsers {
    /**
     * The maps of the list that data is, or of the first of {@code keys} that data holds a list
     * under; entries that are not objects are skipped. Empty when there is none.
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> extractMapList(Object data, String... keys) {
        Object list = data;
        if (data instanceof Map) {
            list = null;
            for (String key : keys) {
                Object value = ((Map<String, Object>) data).get(key);
                if (value instanceof List) {
                    list = value;
                    break;
                }
            }
        }
        List<Map<String, Object>> result = new ArrayList<>();
        if (!(list instanceof List)) return result;
        for (Object item : (List<Object>) list) {
            if (item instanceof Map) result.add((Map<String, Object>) item);
        }
        return result;
    }

    static String string(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    static long number(Map<String, Object> map, String key) {
        Object value = map.get(key);
        if (value instanceof Number) return ((Number) value).longValue();
        try {
            return value == null ? 0 : Long.parseLong(String.valueOf(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private BusinessParsers() {}
}
