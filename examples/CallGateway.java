import com.belderia.dbg.estart.util.EStartGateWayClient;
import java.io.PrintWriter;

/** Calls a service method on an EStart gateway: CallGateway HOST:PORT SERVICE METHOD DATA */
public class CallGateway {

    public static void main(String[] args) throws Exception {
        EStartGateWayClient client = new EStartGateWayClient(args[0]);
        client.setDebug(true);
        client.setLogWriter(new PrintWriter(System.err, true));
        System.out.println(client.callEStart(args[1], args[2], args[3]));
    }
}
