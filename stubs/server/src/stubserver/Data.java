// Stand-in for the app's server: used by tests and the start command; not part of the app.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The data folder (stubs/server/data). It is the system property stubserver.data if set, else
 * stubs/server/data or data, seen from the working directory. Files are read on every request,
 * so edits show without a restart.
 */
final class Data {
    private Data() {}

    static File dir() {
        String configured = System.getProperty("stubserver.data");
        if (configured != null && !configured.isEmpty()) {
            return new File(configured);
        }
        File fromRepo = new File("stubs/server/data");
        return fromRepo.isDirectory() ? fromRepo : new File("data");
    }

    /** Parses data/<name>, e.g. load("books.json"). */
    static JsonElement load(String name) {
        File file = new File(dir(), name);
        try {
            return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + file, e);
        }
    }
}
