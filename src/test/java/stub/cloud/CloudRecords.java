package stub.cloud;

import java.util.List;
import java.util.Map;

/**
 * Test access to what the cloud stand-in keeps: the records of one table whose field has a value.
 */
public final class CloudRecords {

    private CloudRecords() {
    }

    public static List<Map<String, Object>> find(CloudServer server, String table, String field, Object value) {
        return server.db.find(table, r -> Json.str(value).equals(Json.str(r.get(field))));
    }
}
