/*
 * Pins down what JSONUtil.parse accepts: unquoted keys, single-quoted strings, escaped quotes,
 * null, arrays and an unclosed top-level hash. It also pins down what parse rejects with
 * KShieldParserException.
 */
package cz.drabevex.kshield.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class JSONUtilTest {

    @Test
    public void readsTheLenientJsonThatTheDecoderRestsOn() throws Exception {
        JSONUtil.JSONHash hash = JSONUtil.parse(
                " {userID:'jdoe', \"attributes\":{\"x-guid\":\"a\\\"b\"}, none:null, list:[1 , 'two']} ").asHash();
        assertEquals("jdoe", hash.get("userID").asString());
        assertEquals("a\"b", hash.get("attributes").asHash().get("x-guid").asString());
        assertTrue(hash.get("none").isNull());
        assertNull(hash.get("missing").asString());
        assertEquals("two", hash.get("list").asArray().get(1).asString());
        // an unclosed hash is accepted, trailing whitespace or not
        assertEquals("b", JSONUtil.parse("{a:'b' ").asHash().get("a").asString());
    }

    @Test
    public void rejectsWhatIsNotJson() {
        // Each input must throw: markup, text after the hash, a negative number, a numeric key,
        // and an array left open with or without a trailing space.
        for (String json : new String[] {"<html>", "{} x", "{\"a\":-1}", "{1:2}", "{\"a\":[\"b\"", "{\"a\":[ "}) {
            try {
                JSONUtil.parse(json);
                fail(json);
            } catch (KShieldParserException expected) {
            }
        }
    }
}
