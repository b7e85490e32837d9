/*
 * Checks that PropertyCodec round-trips ASCII and Chinese text and hands back undecryptable input
 * unchanged. It also drives main through redirected System.in and System.err to check that it
 * answers each console request until the input runs out.
 */
package com.galnovex.iuap.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class PropertyCodecTest {

    @Test(timeout = 10000)
    public void encryptedTextDecryptsBackAndBadTextIsReturnedAsIs() {
        for (String text : new String[] {"db-password", "数据库密码"}) {
            String encrypted = PropertyCodec.encryptPwd(text);
            // Requiring the ciphertext to differ keeps the round trip from passing trivially.
            assertNotEquals(text, encrypted);
            assertEquals(text, PropertyCodec.decryptPwd(encrypted));
        }
        assertEquals("hello!", PropertyCodec.decryptPwd("hello!"));
        // A ciphertext cut to its first eight characters is expected to come back unchanged rather
        // than throw.
        String cutShort = PropertyCodec.encryptPwd("db-password").substring(0, 8);
        assertEquals(cutShort, PropertyCodec.decryptPwd(cutShort));
    }

    /**
     * The timeout fails the test if main keeps waiting after the input ends instead of returning.
     */
    @Test(timeout = 10000)
    public void consoleAnswersEachRequestUntilTheInputEnds() throws Exception {
        String encrypted = PropertyCodec.encryptPwd("console-text");
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        InputStream in = System.in;
        System.setErr(new PrintStream(log, true, "UTF-8"));
        // Three requests follow: operation 1 encrypts console-text, 2 decrypts that ciphertext,
        // and 9 is expected to be rejected; after that the input is exhausted.
        System.setIn(new ByteArrayInputStream(("1\nconsole-text\n2\n" + encrypted + "\n9\n").getBytes(StandardCharsets.UTF_8)));
        try {
            PropertyCodec.main(new String[0]);
        } finally {
            System.setErr(err);
            System.setIn(in);
        }
        String out = log.toString("UTF-8");
        assertTrue(out, out.contains("- " + encrypted));
        assertTrue(out, out.contains("- console-text"));
        assertTrue(out, out.contains("illegal operation type"));
    }
}
