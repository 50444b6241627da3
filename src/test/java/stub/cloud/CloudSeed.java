package stub.cloud;

import java.util.Map;

/**
 * Test access to the stand-in's store for what no request of the app makes: goods on sale, a
 * system message.
 */
public final class CloudSeed {

    private CloudSeed() {
    }

    public static void insert(CloudServer server, String table, Map<String, Object> record) {
        server.db.insert(table, record);
    }
}
