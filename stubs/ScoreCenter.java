import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the score center: a small HTTP server of our own, not the real service (see
 * README). Started as "java stubs/ScoreCenter.java PORT"; the game reaches it through the JVM's
 * proxy setting (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT). It answers
 * index.php?...&data=submit (player, score, uid: keeps each uid's best score), data=feed (player,
 * msg, email: appends a line to the file named by -Dfeedback.file, default feedback.txt) and
 * data=list (the top 20 as list:N# then nameI, scoreI, countryI and rankI fields, each ended by
 * '#'; the country is -Dcountry, default this JVM's locale country). Anything else gets 400.
 */
public class ScoreCenter implements HttpHandler {

    /** uid to {player, best score}. */
    private final Map<String, String[]> best = new HashMap<String, String[]>();
    private final HttpServer server;

    public ScoreCenter(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new ScoreCenter(Integer.parseInt(args[0]));
        System.out.println("score center stand-in on port " + args[0]);
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : (raw == null ? "" : raw).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String data = query.get("data");
        String answer = null;
        if ("submit".equals(data) && query.containsKey("uid") && query.containsKey("score")) {
            answer = submit(query.get("uid"), query.get("player"), Integer.parseInt(query.get("score")));
        } else if ("feed".equals(data) && query.containsKey("msg")) {
            FileWriter out = new FileWriter(System.getProperty("feedback.file", "feedback.txt"), true);
            out.write(query.get("player") + "\t" + query.get("email") + "\t" + query.get("msg") + "\n");
            out.close();
            answer = "received";
        } else if ("list".equals(data)) {
            answer = list();
        }
        byte[] body = (answer == null ? "bad request" : answer).getBytes("UTF-8");
        exchange.sendResponseHeaders(answer == null ? 400 : 200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private synchronized String submit(String uid, String player, int score) {
        String[] entry = best.get(uid);
        if (entry == null || Integer.parseInt(entry[1]) < score) {
            best.put(uid, new String[]{player, Integer.toString(score)});
        }
        return "submitted";
    }

    private synchronized String list() {
        List<String[]> rows = new ArrayList<String[]>(best.values());
        rows.sort((a, b) -> Integer.parseInt(b[1]) - Integer.parseInt(a[1]));
        rows = rows.subList(0, Math.min(20, rows.size()));
        String country = System.getProperty("country", Locale.getDefault().getCountry());
        StringBuilder answer = new StringBuilder("list:" + rows.size() + "#");
        for (int i = 1; i <= rows.size(); i++) {
            String[] row = rows.get(i - 1);
            answer.append("name" + i + ":" + row[0] + "#score" + i + ":" + row[1] + "#country" + i + ":" + country
                    + "#rank" + i + ":" + i + "#");
        }
        return answer.toString();
    }
}
