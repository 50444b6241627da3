package stub.cloud;

import java.util.List;
import java.util.Map;

/**
 * Test access to the stand-in's records: what the app left there, and goods to sell.
 */
public final class CloudRecords {

    public static List<Map<String, Object>> all(CloudServer server, String table) {
        return server.db.find(table, r -> true);
    }

    public static Map<String, Object> insert(CloudServer server, String table, Map<String, Object> record) {
        return server.db.insert(table, record);
    }
}
