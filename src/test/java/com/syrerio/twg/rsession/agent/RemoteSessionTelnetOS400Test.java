/*
 * Tests RemoteSessionTelnetOS400 against a ServerSocket on the loopback address that acts as the
 * host. Key tests call handleKeyCode and then read back exactly the bytes the session must send.
 * The other tests write host output and check how the session reacts. The session is built before
 * accept is called, so its connection waits in the backlog; the 5 second read timeout and the 10
 * second test timeouts make a missing byte fail the test instead of hanging it.
 */
package com.syrerio.twg.rsession.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// A ServerSocket on the loopback address plays the AS/400 host.
public class RemoteSessionTelnetOS400Test {
    private static final int SHIFT = 1;
    private ServerSocket server;
    private Socket host;
    private RemoteSessionTelnetOS400 session;

    @Before
    public void connect() throws IOException {
        // Port 0 lets the system choose a free port, and a backlog of 1 leaves room for the
        // session's single connection.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        session = new RemoteSessionTelnetOS400(InetAddress.getLoopbackAddress(), server.getLocalPort());
        host = server.accept();
        host.setSoTimeout(5000);
    }

    @After
    public void close() throws IOException {
        host.close();
        server.close();
    }

    // The host must receive exactly these bytes next
    private void assertReceived(int... expected) throws IOException {
        // readNBytes blocks until that many bytes arrive, so any extra byte the session sent shows
        // up in the next assertion instead of this one.
        byte[] got = host.getInputStream().readNBytes(expected.length);
        int[] codes = new int[got.length];
        for (int i = 0; i < got.length; i++) {
            // Masking turns a signed byte such as IAC (-1) back into 255.
            codes[i] = got[i] & 0xff;
        }
        assertArrayEquals(expected, codes);
    }

    private void press(int key_code, int state_mask, int... expected) throws IOException {
        session.handleKeyCode(key_code, state_mask);
        assertReceived(expected);
    }

    private void press(int key_code, int state_mask, String expected) throws IOException {
        press(key_code, state_mask, expected.chars().toArray());
    }

    private void hostSends(int... bytes) throws IOException {
        for (int b : bytes) {
            host.getOutputStream().write(b);
        }
    }

    @Test(timeout = 10000)
    public void functionKeysAndEnterEndWithSystemRequest() throws IOException {
        int[] shifted = { 33, 64, 35, 36, 37, 94, 38, 42, 80, 81, 95, 43 };
        String[] unshifted = { "\217P", "\217Q", "\217R", "\217S", "\033[15~", "\033[17~",
                "\033[18~", "\033[19~", "\033[20~", "\033[21~", "\033[23~", "\033[24~" };
        for (int i = 0; i < 12; i++) {
            // F1 to F12 are codes 112 to 123, and in this test each of them is expected to be
            // followed by two form feeds (12).
            press(112 + i, 0, unshifted[i] + "\f\f");
            press(112 + i, SHIFT, 27, shifted[i], 12, 12);
        }
        // Enter is expected to send CR (13) and then the same two form feeds.
        press(10, 0, 13, 12, 12);
    }

    @Test(timeout = 10000)
    public void otherSpecialKeysSendOnlyTheirSequence() throws IOException {
        press(27, 0, "\033A");
        press(27, SHIFT, "\033S");
        press(33, 0, "\033[5~");
        press(34, 0, "\033[6~");
        press(8, 0, 8);
        press(127, 0, 127);
        press(36, 0, 15);
        press(35, 0, 5);
        press(155, 0, "\033I");
        press(65, 0, "a");
    }

    @Test(timeout = 10000)
    public void cursorKeysFollowTheHostsCursorKeyMode() throws IOException {
        // Codes 37 to 40 are Left, Up, Right and Down, matching the letters D, A, C and B; for
        // example, 38 sends ESC [ A in normal mode and ESC O A in application mode.
        String keys = "DACB";
        for (int i = 0; i < 4; i++) {
            press(37 + i, 0, "\033[" + keys.charAt(i));
        }
        host.getOutputStream().write("\033[?1h".getBytes(StandardCharsets.US_ASCII));
        // The mode is set on the session's reading thread, so the test spins on the volatile field
        // until that thread has acted.
        while (!session.cursor_application_mode) {
            Thread.yield();
        }
        for (int i = 0; i < 4; i++) {
            press(37 + i, 0, "\033O" + keys.charAt(i));
        }
        host.getOutputStream().write("\033[?1l".getBytes(StandardCharsets.US_ASCII));
        while (session.cursor_application_mode) {
            Thread.yield();
        }
        press(38, 0, "\033[A");
    }

    @Test(timeout = 10000)
    public void typedKeysSendTheirCharacter() throws IOException {
        press(65, 0, "a");
        press(90, SHIFT, "Z");
        press(55, 0, "7");
        press(9, 0, 9);
        // Shift pressed alone must send nothing, and the next assertion seeing only "b" shows that
        // no stray byte was sent.
        session.handleKeyCode(16, SHIFT);
        press(66, 0, "b");
    }

    @Test(timeout = 10000)
    public void telnetCommandsAreAnsweredAndNotShown() throws IOException {
        PrintStream stdout = System.out;
        ByteArrayOutputStream shown = new ByteArrayOutputStream();
        System.setOut(new PrintStream(shown, true));
        try {
            host.getOutputStream().write("Sign".getBytes(StandardCharsets.US_ASCII));
            // The host sends IAC DO TERMINAL-TYPE and a SEND subnegotiation between the two parts
            // of the text.
            hostSends(255, 253, 24, 255, 250, 24, 1, 255, 240);
            host.getOutputStream().write(" on".getBytes(StandardCharsets.US_ASCII));
            hostSends(255, 251, 1, 255, 251, 3, 255, 253, 31, 255, 251, 5);
            assertReceived(255, 251, 24);
            assertReceived(255, 250, 24, 0, 'V', 'T', '1', '0', '0', 255, 240);
            // The expected answers are DO for ECHO and SUPPRESS-GO-AHEAD, WONT for option 31 and
            // DONT for option 5.
            assertReceived(255, 253, 1, 255, 253, 3, 255, 252, 31, 255, 254, 5);
        } finally {
            System.setOut(stdout);
        }
        // Only the text reaches standard output, so every telnet command must have been removed
        // from the shown output.
        assertEquals("Sign on", shown.toString(StandardCharsets.US_ASCII));
    }
}
