// Stand-in for the app's cloud: the in-memory store behind CloudServer (tables of records).
package stub.cloud;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

/**
 * Tables of records (string-keyed maps) by id, in insertion order. Ids are numeric strings shared
 * by all tables.
 */
class Store {

    private final Map<String, Map<String, Map<String, Object>>> tables = new LinkedHashMap<>();
    private final AtomicLong ids = new AtomicLong(1000);

    synchronized Map<String, Map<String, Object>> table(String name) {
        return tables.computeIfAbsent(name, k -> new LinkedHashMap<>());
    }

    /** Adds rec under a new id (kept if rec has one) and returns it. */
    synchronized Map<String, Object> insert(String table, Map<String, Object> rec) {
        rec.putIfAbsent("id", String.valueOf(ids.incrementAndGet()));
        rec.putIfAbsent("created", System.currentTimeMillis());
        table(table).put((String) rec.get("id"), rec);
        return rec;
    }

    synchronized Map<String, Object> get(String table, Object id) {
        return id == null ? null : table(table).get(Json.str(id));
    }

    /** Matching records, newest first. */
    synchronized List<Map<String, Object>> find(String table, Predicate<Map<String, Object>> filter) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> rec : table(table).values()) {
            if (filter.test(rec)) result.add(0, rec);
        }
        return result;
    }

    synchronized Map<String, Object> first(String table, Predicate<Map<String, Object>> filter) {
        for (Map<String, Object> rec : table(table).values()) {
            if (filter.test(rec)) return rec;
        }
        return null;
    }

    synchronized int delete(String table, Predicate<Map<String, Object>> filter) {
        int before = table(table).size();
        table(table).values().removeIf(filter);
        return before - table(table).size();
    }

    synchronized boolean has(String table, Predicate<Map<String, Object>> filter) {
        return first(table, filter) != null;
    }
}
