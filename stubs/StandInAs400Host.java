// Stand-in for the AS/400 telnet server, for trying the session by hand. It is not an AS/400 and runs
// no application: it listens on the loopback address on PORT, takes one session, asks for the terminal
// type, sends TEXT (\e stands for ESC) and prints the decimal codes of the bytes that it receives, a
// line for each read, until the session closes.
// Run: java stubs/StandInAs400Host.java PORT [TEXT]
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class StandInAs400Host {
    public static void main(String[] args) throws Exception {
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 1, InetAddress.getLoopbackAddress());
             Socket session = server.accept()) {
            OutputStream out = session.getOutputStream();
            // IAC DO TERMINAL-TYPE, IAC SB TERMINAL-TYPE SEND IAC SE
            out.write(new byte[] { (byte) 255, (byte) 253, 24, (byte) 255, (byte) 250, 24, 1, (byte) 255, (byte) 240 });
            if (args.length > 1) {
                out.write(args[1].replace("\\e", "\033").getBytes(StandardCharsets.ISO_8859_1));
            }
            InputStream in = session.getInputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                StringBuilder line = new StringBuilder();
                for (int i = 0; i < n; i++) {
                    line.append(i > 0 ? " " : "").append(buffer[i] & 0xff);
                }
                System.out.println(line);
            }
        }
    }
}
