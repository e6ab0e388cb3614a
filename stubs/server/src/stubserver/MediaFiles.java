// Stand-in for the app's server: used by tests and the start command; not part of the app.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import javax.imageio.ImageIO;

/**
 * GET /v3/files/name: sends data/files/name if it exists; otherwise, for .png/.jpg/.jpeg, a
 * 64x64 image of one colour taken from the name; anything else is 404.
 */
final class MediaFiles {
    static final String PATH = "/v3/files/";

    private MediaFiles() {}

    /** The app-style URL of a file, e.g. https://api.learning.example/v3/files/cover_1.png. */
    static String url(String name) {
        return StubServer.APP_HOST + PATH + name;
    }

    static void handle(HttpExchange exchange) throws IOException {
        try {
            String name = exchange.getRequestURI().getPath().substring(PATH.length());
            if (!"GET".equals(exchange.getRequestMethod()) || name.isEmpty() || name.contains("/") || name.contains("..")) {
                notFound(exchange);
                return;
            }
            File file = new File(new File(Data.dir(), "files"), name);
            String lower = name.toLowerCase();
            if (file.isFile()) {
                StubServer.send(exchange, 200, contentType(lower), Files.readAllBytes(file.toPath()));
            } else if (lower.endsWith(".png")) {
                StubServer.send(exchange, 200, "image/png", image(name, "png"));
            } else if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
                StubServer.send(exchange, 200, "image/jpeg", image(name, "jpg"));
            } else {
                notFound(exchange);
            }
        } finally {
            exchange.close();
        }
    }

    private static void notFound(HttpExchange exchange) throws IOException {
        StubServer.send(exchange, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] image(String name, String format) throws IOException {
        int hash = name.hashCode();
        // Each channel in 64..255, so no image comes out nearly black.
        Color color = new Color(64 + ((hash >>> 16) & 0xff) * 3 / 4, 64 + ((hash >>> 8) & 0xff) * 3 / 4, 64 + (hash & 0xff) * 3 / 4);
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                img.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    private static String contentType(String lowerName) {
        if (lowerName.endsWith(".png")) return "image/png";
        if (lowerName.endsWith(".jpg") || lowerName.endsWith(".jpeg")) return "image/jpeg";
        if (lowerName.endsWith(".mp3")) return "audio/mpeg";
        if (lowerName.endsWith(".mp4")) return "video/mp4";
        if (lowerName.endsWith(".html")) return "text/html; charset=utf-8";
        if (lowerName.endsWith(".json")) return "application/json; charset=utf-8";
        return "application/octet-stream";
    }
}
