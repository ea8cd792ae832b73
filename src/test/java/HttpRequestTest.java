/*
 * Runs HttpRequest against a loopback HttpServer and checks the GameState flags it leaves behind.
 * request() resets connected, commError and submitted, serves the given status and body, and
 * forces the request's mode field. It then calls run() on the test thread, so every assertion sees
 * the finished outcome. Mode 1 is driven with submit-style answers and mode 0 with leaderboard
 * lists.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

/** HttpRequest's answer rules: the listed error statuses, other statuses, short answers, bad lists. */
public class HttpRequestTest {

    /**
     * Static so the anonymous handler, running on the server's thread, answers with the values the
     * current request() call stored before start().
     */
    static int status;
    static String body;

    /** Sends a request in the mode to a server answering status and body; returns once it is done. */
    private static void request(int mode, int answerStatus, String answerBody) throws Exception {
        status = answerStatus;
        body = answerBody;
        // Each call starts from connected true and both result flags false, so a flag that ends
        // true was set by this run alone.
        GameState.connected = true;
        GameState.commError = false;
        GameState.submitted = false;
        // Port 0 lets the OS choose a free port; getAddress().getPort() reads it back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                byte[] bytes = body.getBytes();
                exchange.sendResponseHeaders(status, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        HttpRequest request = new HttpRequest("http://127.0.0.1:" + server.getAddress().getPort() + "/index.php?data=submit", false);
        // The mode field is written by reflection after construction, so run() takes the branch
        // for the given mode.
        Emu.set(request, "mode", new Integer(mode));
        // run() is called directly, not on a new thread, so it returns only after the answer has
        // been handled.
        request.run();
        // stop(0) closes the server at once; every call builds its own server on a new port.
        server.stop(0);
    }

    @Test
    public void listedErrorStatusesAreCommunicationErrors() throws Exception {
        // Every listed status must set commError while leaving connected true and submitted false.
        int[] errors = {502, 408, 504, 414, 410, 505, 415, 503};
        for (int i = 0; i < errors.length; i++) {
            request(1, errors[i], "ok");
            assertTrue(GameState.commError);
            assertTrue(GameState.connected);
            assertFalse(GameState.submitted);
        }
    }

    @Test
    public void onlyAnAnswerLongerThanOneCharacterCountsAsSubmitted() throws Exception {
        // A 404 outside the list sets neither flag. A 200 with the one-character body "k" still
        // leaves submitted false, while "ok" sets submitted and submitDone and clears connected.
        request(1, 404, "not here");
        assertFalse(GameState.commError);
        assertFalse(GameState.submitted);
        request(1, 200, "k");
        assertFalse(GameState.submitted);
        request(1, 200, "ok");
        assertTrue(GameState.submitted);
        assertTrue(GameState.submitDone);
        assertFalse(GameState.connected);
    }

    @Test
    public void aLeaderboardAnswerFillsTheRows() throws Exception {
        // Two rows in the name/score/country/rank format. Row two lands at index 1 with its name
        // and country upper-cased to BO and FR, and the score kept as the text 800.
        request(0, 200, "list:2#name1:ann#score1:900#country1:de#rank1:1#name2:bo#score2:800#country2:fr#rank2:2#");
        assertEquals(2, GameState.rankCount);
        assertEquals("BO", GameState.names[1]);
        assertEquals("800", GameState.scores[1]);
        assertEquals("FR", GameState.countries[1]);
        assertFalse(GameState.connected);
        assertFalse(GameState.dataLoading);
    }

    @Test
    public void aLeaderboardAnswerWithoutTheListIsACommunicationError() throws Exception {
        // An empty 404 body in mode 0 gives commError with connected still true.
        request(0, 404, "");
        assertTrue(GameState.commError);
        assertTrue(GameState.connected);
    }
}
