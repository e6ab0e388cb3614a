/*
 * Checks FileDownloadTask against a local HTTP server that serves one fixed 5000-byte body at one
 * path. serve starts the server and sets app.server to its address, and stop restores the earlier
 * value. The download URLs name another host, while only the local server holds the file. download
 * starts a task and blocks until the task's finished callback reports a message.
 */
package app.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.nordetor.mjgzyytbx.AppDriver;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/** Downloads as the app's callers start them: execute(url, path), with app.server pointing at a local server. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloadTaskTest {
    /**
     * serve fills this with i*7 cut to a byte, so the byte comparison catches reordered, missing
     * or repeated bytes.
     */
    static final byte[] CONTENT = new byte[5000];
    static HttpServer server;
    static String oldServer;

    @BeforeClass
    public static void serve() throws Exception {
        for (int i = 0; i < CONTENT.length; i++) CONTENT[i] = (byte) (i * 7);
        // Port 0 lets the system choose a free port, which is read back for app.server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path is registered, so a request for any other path gets the server's default
        // not-found reply.
        server.createContext("/v3/files/word.mp3", exchange -> {
            exchange.sendResponseHeaders(200, CONTENT.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(CONTENT);
            }
        });
        server.start();
        // The earlier value is kept so that stop can restore it, or clear the property if it was
        // unset.
        oldServer = System.getProperty("app.server");
        System.setProperty("app.server", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
        if (oldServer == null) System.clearProperty("app.server");
        else System.setProperty("app.server", oldServer);
    }

    static String download(String url, String path) {
        // A one-element array lets the callback, which runs on another thread, hand back its
        // message; waitFor runs the main looper until it is set or 60 seconds pass.
        final String[] result = new String[1];
        new FileDownloadTask(new FileDownloadTask.DownloadCallback() {
            @Override
            public void onDownloadProgress(Integer... progress) {
            }

            @Override
            public void onDownloadFinished(String message) {
                result[0] = message;
            }
        }).executeOnExecutor(ApiRequestTask.cachedExecutor, url, path);
        AppDriver.waitFor(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void theFileArrivesAtItsPathAndThePathIsReported() throws Exception {
        File target = new File(Files.createTempDirectory("dl").toFile(), "word.mp3");
        String result = download("https://app.example/v3/files/word.mp3", target.getPath());
        // On success the reported message is the target path itself.
        assertEquals(target.getPath(), result);
        assertArrayEquals(CONTENT, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void aMissingFileReportsAnErrorAndWritesNothing() throws Exception {
        File target = new File(Files.createTempDirectory("dl").toFile(), "none.mp3");
        String result = download("https://app.example/v3/files/none.mp3", target.getPath());
        // On a missing file the message starts with ERR_, and no file is left at the target path.
        assertTrue(result, result.startsWith("ERR_"));
        assertFalse(target.exists());
    }
}
