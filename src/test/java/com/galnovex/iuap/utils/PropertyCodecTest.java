package com.galnovex.iuap.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class PropertyCodecTest {

    @Test
    public void encryptedTextDecryptsBackAndBadTextIsReturnedAsIs() {
        for (String text : new String[] {"db-password", "数据库密码"}) {
            String encrypted = PropertyCodec.encryptPwd(text);
            assertNotEquals(text, encrypted);
            assertEquals(text, PropertyCodec.decryptPwd(encrypted));
        }
        assertEquals("hello!", PropertyCodec.decryptPwd("hello!"));
    }

    @Test
    public void consoleEncryptsDecryptsAndRejectsOtherChoices() throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(log, true, "UTF-8"));
        // the console keeps reading System.in; the pipe stays open so that it waits instead of spinning at the end of input
        PipedOutputStream input = new PipedOutputStream();
        System.setIn(new PipedInputStream(input));
        Thread console = new Thread(() -> {
            try {
                PropertyCodec.main(new String[0]);
            } catch (Exception e) {
                // the pipe breaks once the tests end
            }
        });
        console.setDaemon(true);
        console.start();
        try {
            String encrypted = PropertyCodec.encryptPwd("console-text");
            input.write("1\nconsole-text\n".getBytes(StandardCharsets.UTF_8));
            awaitLog(log, "- " + encrypted);
            input.write(("2\n" + encrypted + "\n").getBytes(StandardCharsets.UTF_8));
            awaitLog(log, "- console-text");
            input.write("9\n".getBytes(StandardCharsets.UTF_8));
            awaitLog(log, "illegal operation type");
        } finally {
            System.setErr(err);
        }
    }

    private static void awaitLog(ByteArrayOutputStream log, String expected) throws InterruptedException {
        for (int i = 0; i < 100 && !log.toString().contains(expected); i++) {
            Thread.sleep(50);
        }
        assertTrue("console did not log: " + expected + "\n" + log, log.toString().contains(expected));
    }
}
