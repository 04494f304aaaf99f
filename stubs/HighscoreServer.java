/*
 * Stand-in for the online highscore server that the game talks to at ProvisionX-Highscore-Url
 * (Football.jad). The real one is a game server of the portal and not part of this project.
 * It keeps the submitted scores in memory, best first, and answers in the format that
 * GameCanvas.sendHighscore reads. Start: java stubs/HighscoreServer.java [port], default 8642.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class HighscoreServer implements HttpHandler
{
    private static final String XOR_KEY = "HIGHSCORE_XOR_KEY";

    private static final int SCORE_SUBMIT = 1;

    private final Vector names = new Vector();

    private final Vector scores = new Vector();

    public static HttpServer start(int port) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HighscoreServer());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        start(port);
        System.out.println("Highscore server stand-in listening on localhost:" + port);
    }

    public void handle(HttpExchange exchange) throws IOException
    {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        InputStream body = exchange.getRequestBody();
        for (int b; (b = body.read()) != -1; ) {
            request.write(b);
        }
        // int action, UTF portal, UTF game, then the rest XOR-ed with the key by position in the body
        byte[] bytes = request.toByteArray();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        int action = in.readInt();
        in.readUTF();
        in.readUTF();
        byte[] key = XOR_KEY.getBytes();
        for (int i = bytes.length - in.available(); i < bytes.length; i++) {
            bytes[i] ^= key[i % key.length];
        }
        in.readUTF();
        String name = in.readUTF();
        in.readUTF();
        String score = in.readUTF();

        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(answer);
        synchronized (this) {
            int rank = -1;
            if (action == SCORE_SUBMIT) {
                rank = 0;
                while (rank < scores.size() && Integer.parseInt((String) scores.elementAt(rank)) >= Integer.parseInt(score)) {
                    rank++;
                }
                names.insertElementAt(name, rank);
                scores.insertElementAt(score, rank);
                rank++;
            }
            out.writeLong(System.currentTimeMillis());
            out.writeInt(1);
            out.writeInt(rank);
            out.writeUTF("");
            out.writeInt(names.size());
            for (int i = 0; i < names.size(); i++) {
                out.writeUTF((String) names.elementAt(i));
                out.writeUTF((String) scores.elementAt(i));
            }
        }
        exchange.sendResponseHeaders(200, answer.size());
        exchange.getResponseBody().write(answer.toByteArray());
        exchange.close();
    }
}
