/*
 * Runs the ResProxy plugin against a local HTTP server that plays the CDN, serving two index files
 * and the resources they list. Each test starts the plugin with a root no one listens on and the
 * CDN root as fallback. It then asks what an index needs, preloads or drops cached resources, and
 * fetches pages through the address the plugin answers. Index lines give a hash, a byte size and a
 * path, and the byte counts in the answers are sums of those sizes.
 */
package com.evrivio.resproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evrivio.lobby.Host;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResProxyTest {

    private static final String PAGE = "<html>game</html>";
    private static final String SCRIPT = "var level = 1;";
    private static final String PAGE_MD5 = "0123456789abcdef0123456789abcdef";
    private static final String SCRIPT_MD5 = "fedcba9876543210fedcba9876543210";

    private HttpServer cdn;
    private Host host;

    @Before
    public void setUp() throws Exception {
        cdn = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Sizes are character counts, equal to the UTF-8 byte counts because both bodies are
        // ASCII: 17 for the page and 14 for the script.
        serve("/cdn/game.idx", PAGE_MD5 + " " + PAGE.length() + " game/main.html\n"
                + SCRIPT_MD5 + " " + SCRIPT.length() + " game/main.js\n");
        serve("/cdn/game/main.html", PAGE);
        serve("/cdn/game/main.js", SCRIPT);
        // Lists a resource the server has no context for, so its download cannot succeed.
        serve("/cdn/broken.idx", PAGE_MD5 + " " + PAGE.length() + " game/main.html\n"
                + "00000000000000000000000000000000 10 game/gone.png\n");
        cdn.start();
        // The port comes from a briefly bound socket that is closed again, so nothing listens
        // there.
        int down;
        try (ServerSocket free = new ServerSocket(0)) {
            down = free.getLocalPort();
        }
        host = new Host();
        // the first root is down: every download falls back to the second
        String start = host.call("ResProxy", "start", "[\"http://127.0.0.1:" + down + "/\", [\"http://127.0.0.1:"
                + cdn.getAddress().getPort() + "/cdn/\"]]");
        // start answers at once, so its result is read without waiting.
        assertEquals(List.of("OK \"OK\""), host.results(start));
    }

    @After
    public void tearDown() {
        host.destroy();
        cdn.stop(0);
    }

    private void serve(String path, String body) {
        cdn.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    private String detect(String index) throws Exception {
        // Waits up to ten seconds for the first result, then turns JSON's escaped slashes back
        // into plain ones so the page URL can be fetched.
        return host.await(host.call("ResProxy", "detectUpdate", "[\"" + index + "\"]"), 1, 10000).get(0).replace("\\/", "/");
    }

    private static String fetch(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // A failed fetch returns only its status code, e.g. "404".
        if (conn.getResponseCode() != 200) {
            return conn.getResponseCode() + "";
        }
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return conn.getContentType() + " " + conn.getContentLength() + " " + out.toString("UTF-8");
        }
    }

    @Test
    public void detectUpdateAnswersTheBytesNeededAndAPageTheServerServes() throws Exception {
        String answer = detect("game.idx");
        int total = PAGE.length() + SCRIPT.length();
        // The answer is multipart: the bytes still to download, then the page URL. With nothing
        // cached that is 17 + 14 = 31.
        assertTrue(answer, answer.startsWith("OK " + total + " | \"http://127.0.0.1:"));
        String page = answer.substring(answer.indexOf('"') + 1, answer.lastIndexOf('"'));
        assertTrue(page, page.endsWith("/game/main.html"));
        assertEquals("text/html " + PAGE.length() + " " + PAGE, fetch(page));
        // The server root is the page URL up to "game/", and every indexed path hangs off it.
        String root = page.substring(0, page.indexOf("game/"));
        assertEquals("application/javascript " + SCRIPT.length() + " " + SCRIPT, fetch(root + "game/main.js"));
        // a path of no index is the bundled asset, and any other is not found
        assertTrue(fetch(root + "index.html").startsWith("text/html "));
        assertEquals("404", fetch(root + "game/none.html"));
        // both were cached on the way
        assertEquals("OK 0 | \"" + page + "\"", detect("game.idx"));
    }

    @Test
    public void preloadCachesEveryResourceAndDeleteCachedResDropsOne() throws Exception {
        String preload = host.call("ResProxy", "preload", "[\"game.idx\"]");
        // Asking for 99 results means waiting the full three seconds and collecting every progress
        // result.
        List<String> results = host.await(preload, 99, 3000);
        int total = PAGE.length() + SCRIPT.length();
        assertTrue(results.toString(), results.contains("OK keep {\"loaded\":" + total + ",\"total\":" + total + ",\"phase\":1}"));
        // The stream ends with a final result that does not keep the callback: ERROR with an empty
        // message.
        assertEquals("ERROR \"\"", results.get(results.size() - 1));
        assertTrue(detect("game.idx").startsWith("OK 0 | "));

        String delete = host.call("ResProxy", "deleteCachedRes", "[\"game/main.js\", \"" + SCRIPT_MD5 + "\"]");
        assertEquals(List.of("OK \"OK\""), host.results(delete));
        // Dropping the script means only its 14 bytes are needed again.
        assertTrue(detect("game.idx").startsWith("OK " + SCRIPT.length() + " | "));

        String res = host.call("ResProxy", "preloadRes", "[\"game/main.js\", \"" + SCRIPT_MD5 + "\"]");
        // preloadRes answers once, with an empty message when the download succeeds.
        assertEquals(List.of("OK \"\""), host.await(res, 1, 10000));
        assertTrue(detect("game.idx").startsWith("OK 0 | "));
    }

    @Test
    public void missingIndexesAndResourcesAnswerErrors() throws Exception {
        // An index the server lacks gives -1 bytes and an empty page URL rather than an error.
        assertEquals("OK -1 | \"\"", detect("none.idx"));
        String preload = host.call("ResProxy", "preload", "[\"none.idx\"]");
        assertEquals(List.of("ERROR \"cannot get index none.idx\""), host.await(preload, 1, 10000));

        preload = host.call("ResProxy", "preload", "[\"broken.idx\"]");
        List<String> results = host.await(preload, 99, 3000);
        // This is read without detect, so the slash keeps its JSON escape.
        assertEquals("ERROR \"cannot download game\\/gone.png\"", results.get(results.size() - 1));
        String res = host.call("ResProxy", "preloadRes", "[\"game/gone.png\", \"00000000000000000000000000000000\"]");
        // preloadRes reports the failed download as an OK result that carries the error text.
        assertEquals(List.of("OK \"cannot download game\\/gone.png\""), host.await(res, 1, 10000));
    }
}
