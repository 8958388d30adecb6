// Example: opens a RemoteSessionTelnetOS400 to HOST:PORT and presses the keys given, each a KeyEvent
// key code or key code:state mask (1 for Shift). The host's output shows on standard output.
// Run from the project's root after mvn -B package:
//   java -cp target/classes example/PressKeys.java HOST PORT KEY...
import com.syrerio.twg.rsession.agent.RemoteSessionTelnetOS400;
import java.net.InetAddress;

public class PressKeys {
    public static void main(String[] args) throws Exception {
        RemoteSessionTelnetOS400 session = new RemoteSessionTelnetOS400(InetAddress.getByName(args[0]), Integer.parseInt(args[1]));
        Thread.sleep(500); // the host's first output
        for (int i = 2; i < args.length; i++) {
            String[] key = args[i].split(":");
            session.handleKeyCode(Integer.parseInt(key[0]), key.length > 1 ? Integer.parseInt(key[1]) : 0);
        }
        Thread.sleep(500); // the host's answers
        System.out.println();
    }
}
