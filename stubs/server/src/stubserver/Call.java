// Stand-in for the app's server: used by tests and the start command; not part of the app.
package stubserver;

import com.google.gson.JsonArray;

/**
 * One server call (one funcid). It gets the request and returns the reply's data array
 * (element 4 of the reply). To fail the call, throw {@link CallFailed} with the info text.
 */
public interface Call {
    JsonArray answer(Request request);
}
