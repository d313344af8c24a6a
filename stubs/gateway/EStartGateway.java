// Stand-in for the EStart gateway servlet, which is not part of this project.
// It answers the client's POST at /estart/servlet/gateway/EStartGateway on localhost:
// a Failure naming what is missing when ServiceName or MethodName is empty,
// else a Success holding the GatewayData it received, unchanged.
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class EStartGateway {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("EStart gateway stand-in listening on localhost:" + server.getAddress().getPort());
    }

    /** Starts the stand-in on localhost at the given port (0: any free port). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/estart/servlet/gateway/EStartGateway", EStartGateway::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        // The body is a form, read as a servlet reads it: GATEWAY_XML holds the URL-encoded XML
        String body = "";
        for (String param : new String(exchange.getRequestBody().readAllBytes()).trim().split("&")) {
            if (param.startsWith("GATEWAY_XML=")) {
                body = URLDecoder.decode(param.substring("GATEWAY_XML=".length()), StandardCharsets.UTF_8);
            }
        }
        String service = element(body, "ServiceName");
        String method = element(body, "MethodName");
        String reply;
        if (service.isEmpty() || method.isEmpty()) {
            String missing = service.isEmpty() ? "ServiceName" : "MethodName";
            reply = "<EStartGatewayXML Status=\"Failure\" Reason=\"java.rmi.RemoteException: "
                    + missing + " is missing\">\n</EStartGatewayXML>\n";
        } else {
            reply = "<EStartGatewayXML Status=\"Success\">\n\t<GatewayData>\n"
                    + element(body, "GatewayData") + "\n\t</GatewayData>\n</EStartGatewayXML>\n";
        }
        byte[] bytes = reply.getBytes();
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The text between the first <tag> and the </tag> after it, or "" when there is none. */
    private static String element(String body, String tag) {
        int start = body.indexOf("<" + tag + ">");
        int end = start == -1 ? -1 : body.indexOf("</" + tag + ">", start);
        return end == -1 ? "" : body.substring(start + tag.length() + 2, end);
    }
}
