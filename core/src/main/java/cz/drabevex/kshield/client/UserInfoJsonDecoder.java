/*
 * Turns the body of the SSO server's answer into a UserInfo. The whole stream is read as UTF-8
 * text and parsed by JSONUtil, and then the userID, authType, ipAddress and attributes fields are
 * copied out. An auth type name outside UserInfo.AuthType maps to UNKNOWN instead of failing.
 */
package cz.drabevex.kshield.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the server's answer, {"userID":..,"authType":..,"ipAddress":..,"attributes":{..}}; a
 * hash without userID gives a UserInfo whose user ID is null.
 */
final class UserInfoJsonDecoder {

    static UserInfo decodeFromStream(InputStream in) throws IOException, KShieldParserException {
        StringBuilder json = new StringBuilder();
        // The reader is closed in the finally block, which also closes the caller's stream, even
        // when reading fails.
        Reader reader = new InputStreamReader(in, "UTF-8");
        try {
            char[] buf = new char[1024];
            for (int n; (n = reader.read(buf)) != -1;) {
                json.append(buf, 0, n);
            }
        } finally {
            reader.close();
        }

        JSONUtil.JSONHash hash = JSONUtil.parse(json.toString()).asHash();
        Map<String, String> attributes = new HashMap<String, String>();
        // Each attribute value goes through asString, so the map holds strings only.
        for (Map.Entry<String, JSONUtil.JSONValue> attr : hash.get("attributes").asHash().hash().entrySet()) {
            attributes.put(attr.getKey(), attr.getValue().asString());
        }
        return new UserInfo(hash.get("userID").asString(), decodeAuthType(hash.get("authType").asString()),
                hash.get("ipAddress").asString(), attributes);
    }

    private static UserInfo.AuthType decodeAuthType(String authType) {
        try {
            // valueOf needs the exact constant name, so case matters: "password" maps to UNKNOWN,
            // and so does "VOICE".
            return UserInfo.AuthType.valueOf(authType);
        } catch (RuntimeException e) {
            // null or a kind this decoder does not know
            return UserInfo.AuthType.UNKNOWN;
        }
    }

    private UserInfoJsonDecoder() {
    }
}
