package stub.cloud;

import java.util.Map;

/**
 * Test helper: the verification code the cloud stand-in last sent to a phone ("+cc mobile") or
 * e-mail, as a user would read it from the message.
 */
public class IssuedCodes {

    public static String get(CloudServer cloud, String target) {
        Map<String, Object> issued = cloud.db.get("codes", target);
        return issued == null ? null : (String) issued.get("code");
    }
}
