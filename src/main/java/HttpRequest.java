import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpRequest implements Runnable {

    private String url;
    private String response;
    private int mode = 0;

    public HttpRequest(String url, boolean unused) {
        this.url = url;
    }

    private String fetch() {
        GameState.dataLoading = true;
        HttpConnection conn = null;
        InputStream is = null;
        String body = "";

        try {
            try {
                // The true flag asks for timeout exceptions. A SecurityException, for example when
                // the user denies network access, returns null, and so does a failed open.
                conn = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (SecurityException se) {
            return null;
        }

        if (conn == null) {
            return null;
        }

        try {
            int code = conn.getResponseCode();
            // These status codes return null, which run() reports as a network error. Any other
            // code that is not 200 returns an empty body. Either way the connection is closed.
            if (code == 502 || code == 408 || code == 504 ||
                code == 414  || code == 410 || code == 505 ||
                code == 415  || code == 503) {
                conn.close();
                return null;
            }
            if (code != 200) {
                conn.close();
                return body;
            }

            int contentLen = (int) conn.getLength();
            is = conn.openInputStream();

            // A length of -1 means the server gave no content length, so the stream is read to its
            // end. Otherwise exactly contentLen bytes are read, and an early end of stream throws
            // an EOFException that is reported as null.
            if (contentLen == -1) {
                byte[] chunk = new byte[1500];
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int bytesRead;
                while ((bytesRead = is.read(chunk)) != -1) {
                    baos.write(chunk, 0, bytesRead);
                }
                body = new String(baos.toByteArray());
                baos.close();
            } else {
                byte[] chunk = new byte[1500];
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int remaining = contentLen;
                while (remaining > 0) {
                    int bytesRead = is.read(chunk, 0, Math.min(chunk.length, remaining));
                    if (bytesRead == -1) {
                        throw new EOFException();
                    }
                    baos.write(chunk, 0, bytesRead);
                    remaining -= bytesRead;
                }
                body = new String(baos.toByteArray());
                baos.close();
            }

            // An error while closing throws away a body that was already read.
            try {
                if (is != null) {
                    GameState.dataLoading = true;
                    is.close();
                }
            } catch (Throwable t) {
                return null;
            }

            try {
                if (conn != null) conn.close();
            } catch (Throwable t) {
                return null;
            }

        } catch (IOException e) {
            // A failed read closes the stream and the connection before reporting null.
            try {
                if (is != null) is.close();
                conn.close();
            } catch (IOException ignored) {
            }
            return null;
        }

        return body;
    }

    public final void start(int mode) {
        this.mode = mode;
        Thread t = new Thread(this);
        try {
            t.start();
        } catch (Exception e) {
        }
    }

    public final void run() {
        this.response = fetch();

        // A null response means a network failure, so connected is set again and the error flag
        // is set.
        if (this.response == null) {
            GameState.connected = true;
            GameState.dataLoading = false;
            GameState.commError = true;
            return;
        }

        if (this.mode == 0) {
            GameState.dataLoading = false;
            GameState.connected = false;
            GameState.commError = false;

            try {
                // The response is a run of "key:value#" fields. "list:" holds the entry count,
                // and each entry i from 1 to n has name, score, country and rank fields. A missing
                // key or '#' throws here.
                String listVal = extractValue(this.response, "list:");
                int n = Integer.parseInt(listVal);
                // The count must be between 0 and the response length before any arrays are
                // allocated from it.
                if (n < 0 || n > this.response.length()) {
                    GameState.connected = true;
                    GameState.commError = true;
                    return;
                }
                GameState.rankCount = n;
                GameState.selectedIndex = n;
                GameState.names     = new String[n];
                GameState.scores    = new String[n];
                GameState.countries = new String[n];
                GameState.ranks     = new int[n];

                for (int i = 0; i < n; i++) {
                    GameState.names[i]     = extractValue(this.response, "name" + (i + 1) + ":").toUpperCase();
                    GameState.scores[i]    = extractValue(this.response, "score" + (i + 1) + ":");
                    GameState.countries[i] = extractValue(this.response, "country" + (i + 1) + ":").toUpperCase();
                    GameState.ranks[i]     = Integer.parseInt(extractValue(this.response, "rank" + (i + 1) + ":"));
                }
            } catch (RuntimeException e) {
                // An answer that throws, such as an empty one, is a network error too.
                GameState.connected = true;
                GameState.commError = true;
            }
        }

        // Mode 1 is a score submission and counts as accepted only if the response is longer than
        // one character. Accepted or not, loading is over.
        if (this.mode == 1 && this.response.length() > 1) {
            GameState.submitted = true;
            GameState.submitDone = true;
            GameState.connected = false;
        }
        GameState.dataLoading = false;
    }

    // Returns the text between the key and the next '#'
    private static String extractValue(String data, String key) {
        // A missing key makes indexOf return -1, so the start falls at key.length()-1.
        int start = data.indexOf(key) + key.length();
        int end   = data.indexOf("#", start);
        return data.substring(start, end);
    }

    /**
     * Encodes typed text for a query value: letters, digits and "-_.~" stay, every other UTF-8
     * byte becomes %XX. Example: "Al & Bo" gives "Al%20%26%20Bo".
     */
    static String encode(String text) {
        StringBuffer encoded = new StringBuffer();
        byte[] bytes;
        try {
            bytes = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = text.getBytes();
        }
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || "-_.~".indexOf(b) != -1) {
                encoded.append((char) b);
            } else {
                encoded.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
        }
        return encoded.toString();
    }
}
