import org.quamenex.ConnectionConfig;
import org.quamenex.Telnet3270Client;
import org.quamenex.TerminalModel;

/** Connects to a host (args[0]), prints its screen, sends a text (args[1]) with Enter and prints the answer. */
public class Example {
    public static void main(String[] args) throws Exception {
        Telnet3270Client client = new Telnet3270Client(
                ConnectionConfig.parseHostString(args[0], 0, TerminalModel.IBM_3279_2));
        client.addConnectionListener(state -> System.out.println("State: " + state));
        client.connect();
        Thread.sleep(1000);
        System.out.println(client.getScreenBuffer().getText());
        client.emulateInput(args[1] + "\n");
        Thread.sleep(1000);
        System.out.println(client.getScreenBuffer().getText());
        client.disconnect();
    }
}
