package com.syrerio.twg.rsession.agent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

// VT100 TTY emulation on plain telnet connection: sends the key presses to the host, answers its
// telnet commands, follows its cursor key mode and shows the rest of its output on standard output.
public class RemoteSessionTelnetVT100 {
    private static final int IAC = 255, DONT = 254, DO = 253, WONT = 252, WILL = 251, SB = 250, SE = 240;
    private static final int ECHO = 1, SUPPRESS_GO_AHEAD = 3, TERMINAL_TYPE = 24, IS = 0, SEND = 1;
    private static final String CURSOR_APPLICATION_SET = "\033[?1h", CURSOR_APPLICATION_RESET = "\033[?1l";
    // Keys whose KeyEvent code is their own ASCII character
    private static final String KEY_CHARACTERS = " ,-./0123456789;=ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]";

    // Set by the host's ESC [ ? 1 h and cleared by ESC [ ? 1 l, on the reading thread
    protected volatile boolean cursor_application_mode = false;

    private final Socket socket;
    private final OutputStream out;

    public RemoteSessionTelnetVT100 (InetAddress inetAddress, int port) {
        try {
            socket = new Socket(inetAddress, port);
            out = socket.getOutputStream();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Thread reader = new Thread(this::readHostOutput, "telnet-host-output");
        reader.setDaemon(true);
        reader.start();
    }

    public void handleKeyCode(int key_code, int state_mask) {
        if (key_code == 10) {        // Enter
            sendByte(13);
        } else if (key_code == 9) {  // Tab
            sendByte(9);
        } else if (KEY_CHARACTERS.indexOf(key_code) >= 0) {
            // Letters are lower case unless Shift (bit 1 of state_mask) is held
            sendByte((state_mask & 1) == 1 ? key_code : Character.toLowerCase(key_code));
        }
        // Any other key (Shift, Ctrl or Alt alone, ...) sends nothing
    }

    protected void sendByte(int b) {
        sendBytes(new byte[] { (byte) b });
    }

    // Each char is sent as one byte: the strings are ASCII escape sequences
    protected void sendString(String s) {
        sendBytes(s.getBytes(StandardCharsets.ISO_8859_1));
    }

    private synchronized void sendBytes(byte[] bytes) {
        try {
            out.write(bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void sendTelnet(int command, int option) {
        sendBytes(new byte[] { (byte) IAC, (byte) command, (byte) option });
    }

    private void readHostOutput() {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            // Output that may be the start of a cursor key mode sequence is held back until it is known
            StringBuilder pending = new StringBuilder();
            while (true) {
                int b = in.readUnsignedByte();
                if (b == IAC && (b = in.readUnsignedByte()) != IAC) {
                    answerTelnetCommand(b, in);
                    continue;
                }
                pending.append((char) b);
                String seq = pending.toString();
                if (seq.equals(CURSOR_APPLICATION_SET) || seq.equals(CURSOR_APPLICATION_RESET)) {
                    cursor_application_mode = seq.equals(CURSOR_APPLICATION_SET);
                    pending.setLength(0);
                } else if (!CURSOR_APPLICATION_SET.startsWith(seq) && !CURSOR_APPLICATION_RESET.startsWith(seq)) {
                    System.out.write(seq.getBytes(StandardCharsets.ISO_8859_1));
                    System.out.flush();
                    pending.setLength(0);
                }
            }
        } catch (IOException e) {
            // The host closed the connection: the session is over
        }
    }

    private void answerTelnetCommand(int command, DataInputStream in) throws IOException {
        if (command == DO || command == WILL || command == DONT || command == WONT) {
            int option = in.readUnsignedByte();
            if (command == DO) {
                sendTelnet(option == TERMINAL_TYPE ? WILL : WONT, option);
            } else if (command == WILL) {
                // The host echoes what is typed
                sendTelnet(option == ECHO || option == SUPPRESS_GO_AHEAD ? DO : DONT, option);
            }
        } else if (command == SB) {
            int option = in.readUnsignedByte(), qualifier = in.readUnsignedByte();
            // Skip the rest of the subnegotiation, up to IAC SE
            for (int b = qualifier; b != IAC || (b = in.readUnsignedByte()) != SE; ) {
                b = in.readUnsignedByte();
            }
            if (option == TERMINAL_TYPE && qualifier == SEND) {
                sendBytes(new byte[] { (byte) IAC, (byte) SB, TERMINAL_TYPE, IS, 'V', 'T', '1', '0', '0', (byte) IAC, (byte) SE });
            }
        }
    }
}
