/*
 * Collects static helpers that the rest of the app calls for string assembly, small parameter
 * maps, preference editors and view tweaks. Several take the caller's StringBuilder, append to it
 * and return its entire contents, so any text already in the builder stays in the result.
 * serverUrl reads a system property to redirect request URLs.
 */
package app.util;

import app.media.ApiRequestTask;

import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.nordetor.mjgzyytbx.main.MainActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class AppUtils {

    /**
     * Returns a new editor on each call; nothing is saved until the caller applies or commits it.
     */
    public static SharedPreferences.Editor getPreferencesEditor(MainActivity activity, String name, int mode) {
        return activity.getApplicationContext().getSharedPreferences(name, mode).edit();
    }

    /**
     * Changes the given layout's orientation and gravity, but the returned params are not attached
     * to anything.
     */
    public static LinearLayout.LayoutParams createLinearParams(LinearLayout layout, int orientation, int gravity, int width, int height) {
        layout.setOrientation(orientation);
        layout.setGravity(gravity);
        return new LinearLayout.LayoutParams(width, height);
    }

    /**
     * Example: "hello" with mod 16 appends "5"; a 26-character string appends "a". A mod of 0
     * throws ArithmeticException.
     */
    public static String appendHexLength(String s, int mod, StringBuilder builder) {
        builder.append(Integer.toHexString(s.length() % mod));
        return builder.toString();
    }

    /**
     * If both keys are equal, the second value replaces the first before the map is handed to the
     * task.
     */
    public static void submitTwoEntries(String key1, String value1, String key2, String value2, ApiRequestTask task) {
        HashMap<String, String> map = new HashMap<>();
        map.put(key1, value1);
        map.put(key2, value2);
        task.addSignedParams(map);
    }

    public static HashMap createMap(String key, String value) {
        HashMap map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    /**
     * Drops start characters from the front and removeLen from the end: "abcdef" with removeLen 2
     * and start 1 gives "bcd". Out-of-range values throw StringIndexOutOfBoundsException.
     */
    public static String cutSuffix(StringBuilder builder, int removeLen, int start) {
        return builder.substring(start, builder.length() - removeLen);
    }

    public static String appendIntAndStrings(StringBuilder builder, int v, String one, String two) {
        builder.append(v);
        builder.append(one);
        builder.append(two);
        return builder.toString();
    }

    public static StringBuilder startBuilderWithTwo(String prefix, String suffix) {
        return new StringBuilder().append(prefix).append(suffix);
    }

    public static String concatThree(String a, String b, String c) {
        return a + b + c;
    }

    public static String appendIntAndString(StringBuilder builder, int num, String s) {
        builder.append(num);
        builder.append(s);
        return builder.toString();
    }

    /**
     * Adds a leading space, then the view, adapter, layout manager and context in their toString
     * forms, with null printed as "null".
     */
    public static String appendViewLabel(RecyclerView view, StringBuilder builder) {
        builder.append(" ").append(view).append(", adapter:").append(view.getAdapter()).append(", layout:").append(view.getLayoutManager()).append(", context:").append(view.getContext());
        return builder.toString();
    }

    public static void styleView(View view, int backgroundId, int viewId, int visibility) {
        view.setBackgroundResource(backgroundId);
        // Throws NullPointerException if no child with viewId exists under view.
        view.findViewById(viewId).setVisibility(visibility);
    }

    public static String concatWithInt(String prefix, int value, String suffix) {
        return prefix + value + suffix;
    }

    /**
     * Example: base "item_" and 3 give "item_3".
     */
    public static String concatIntSuffix(String base, int suffix) {
        return base + suffix;
    }

    public static String appendTwoStrings(StringBuilder builder, String a, String b) {
        builder.append(a);
        builder.append(b);
        return builder.toString();
    }

    public static StringBuilder startBuilder(String longPart) {
        return new StringBuilder().append(longPart);
    }

    public static String concatTwo(String a, String b) {
        return a + b;
    }

    public static void putIntAndString(int x, Map map, String key, String key2, String value2) {
        // x is stored as its decimal text; a repeated key keeps the later value.
        map.put(key, String.valueOf(x));
        map.put(key2, value2);
    }

    public static HashMap createMapOfPairs(String key1, String value1, String key2, String value2) {
        HashMap map = new HashMap<>();
        map.put(key1, value1);
        map.put(key2, value2);
        return map;
    }

    public static void logFragmentAppend(StringBuilder builder, Fragment fragment, String tag) {
        builder.append(fragment);
        Log.d(tag, builder.toString());
    }

    public static boolean fileExists(String filePath) {
        // Also true for a directory, not only a regular file.
        return new File(filePath).exists();
    }

    public static String appendParserPosition(XmlPullParser parser, StringBuilder builder, String suffix) {
        builder.append(parser.getPositionDescription());
        builder.append(suffix);
        return builder.toString();
    }

    public static StringBuilder appendThreeToBuilder(String first, String second, String third) {
        return new StringBuilder().append(first).append(second).append(third);
    }

    public static String concatFragment(String prefix, Fragment fragment, String suffix) {
        return prefix + fragment + suffix;
    }

    /** The one setting that points the app's requests elsewhere: system property app.server (e.g. http://127.0.0.1:8080) takes the place of a URL's scheme and host; unset, URLs stay as written. */
    public static String serverUrl(String url) {
        String server = System.getProperty("app.server");
        if (server == null || url == null) return url;
        return url.replaceFirst("^https?://[^/]+", server);
    }
}
