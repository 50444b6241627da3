// Stand-in for the app's cloud: JSON helpers of CloudServer (request bodies, record building).
package stub.cloud;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads values out of Gson-parsed bodies (numbers arrive as doubles) and builds records.
 */
class Json {

    static final Gson GSON = new Gson();

    static Map<String, Object> parse(String json) {
        Map<String, Object> map = json == null || json.isEmpty() ? null
                : GSON.fromJson(json, new TypeToken<LinkedHashMap<String, Object>>() { }.getType());
        return map == null ? new LinkedHashMap<>() : map;
    }

    /** A record from key/value pairs. */
    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    /** Whole numbers without ".0", so 1003.0 and "1003" name the same id. */
    static String str(Object value) {
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            if (d == Math.rint(d)) return String.valueOf((long) d);
        }
        return value == null ? null : value.toString();
    }

    static long num(Object value) {
        if (value instanceof Number) return ((Number) value).longValue();
        try {
            return value == null ? 0 : (long) Double.parseDouble(value.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static boolean bool(Object value) {
        return value instanceof Boolean ? (Boolean) value : "true".equals(str(value)) || "1".equals(str(value));
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object value) {
        if (value instanceof List) return (List<Object>) value;
        return value == null ? new ArrayList<>() : Collections.singletonList(value);
    }

    /** The page of list that body's "page" (from 1) and "page-size" select; all without them. */
    static <T> List<T> page(List<T> list, Map<String, Object> body) {
        long page = Math.max(1, num(body.get("page")));
        long size = num(body.get("page-size"));
        if (size <= 0) return list;
        int from = (int) Math.min(list.size(), (page - 1) * size);
        return new ArrayList<>(list.subList(from, (int) Math.min(list.size(), from + size)));
    }
}
