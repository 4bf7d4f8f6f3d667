import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's online ranking server, which cannot be had: a small Java SE HTTP
 * server on this machine. A POST on /hero/<query> carries a name (writeUTF) and a score
 * (writeInt); it keeps every entry in memory and answers 200 with the new entry's rank (int),
 * then the number of rows (byte) and the top five rows (UTF name, int score).
 * Run: java -cp target/classes RankingServer [port, 8080 by default]
 */
public class RankingServer implements HttpHandler {
  private final List<String> names = new ArrayList<String>();
  private final List<Integer> scores = new ArrayList<Integer>();

  public static HttpServer start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/hero/", new RankingServer());
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    System.out.println("ranking server on 127.0.0.1");
  }

  public synchronized void handle(HttpExchange exchange) throws IOException {
    DataInputStream in = new DataInputStream(exchange.getRequestBody());
    String name = in.readUTF();
    int score = in.readInt();
    // Entries stay sorted from the highest score; a new one goes below equal scores.
    int rank = 0;
    while (rank < scores.size() && scores.get(rank) >= score) {
      rank++;
    }
    names.add(rank, name);
    scores.add(rank, score);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(rank + 1);
    int rows = Math.min(5, scores.size());
    out.writeByte(rows);
    for (int row = 0; row < rows; row++) {
      out.writeUTF(names.get(row));
      out.writeInt(scores.get(row));
    }
    exchange.sendResponseHeaders(200, bytes.size());
    OutputStream body = exchange.getResponseBody();
    bytes.writeTo(body);
    body.close();
  }
}
