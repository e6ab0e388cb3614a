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
 * 64x64 image of one colour taken from the name; for .mp3/.wav a short WAV tone (the players of
 * the dictation pages need a file to open; its bytes are WAV whatever the name); anything else is 404.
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
            } else if (lower.endsWith(".mp3") || lower.endsWith(".wav")) {
                StubServer.send(exchange, 200, contentType(lower), tone(name));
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

    /** 0.3 s of 8 kHz 8-bit mono PCM as WAV, its pitch (300-800 Hz) taken from the name. */
    private static byte[] tone(String name) {
        int rate = 8000;
        int samples = rate * 3 / 10;
        double hz = 300 + Math.floorMod(name.hashCode(), 500);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("RIFF".getBytes(StandardCharsets.US_ASCII), 0, 4);
        writeLE(out, 36 + samples, 4);
        out.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII), 0, 8);
        writeLE(out, 16, 4);
        writeLE(out, 1, 2);         // PCM
        writeLE(out, 1, 2);         // mono
        writeLE(out, rate, 4);
        writeLE(out, rate, 4);      // bytes per second
        writeLE(out, 1, 2);         // block align
        writeLE(out, 8, 2);         // bits per sample
        out.write("data".getBytes(StandardCharsets.US_ASCII), 0, 4);
        writeLE(out, samples, 4);
        for (int i = 0; i < samples; i++) {
            out.write(128 + (int) (60 * Math.sin(2 * Math.PI * hz * i / rate)));
        }
        return out.toByteArray();
    }

    private static void writeLE(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((value >>> (8 * i)) & 0xff);
        }
    }

    private static String contentType(String lowerName) {
        if (lowerName.endsWith(".png")) return "image/png";
        if (lowerName.endsWith(".jpg") || lowerName.endsWith(".jpeg")) return "image/jpeg";
        if (lowerName.endsWith(".mp3")) return "audio/mpeg";
        if (lowerName.endsWith(".wav")) return "audio/wav";
        if (lowerName.endsWith(".mp4")) return "video/mp4";
        if (lowerName.endsWith(".html")) return "text/html; charset=utf-8";
        if (lowerName.endsWith(".json")) return "application/json; charset=utf-8";
        return "application/octet-stream";
    }
}
