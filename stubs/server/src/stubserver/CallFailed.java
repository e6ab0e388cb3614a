// Stand-in for the app's server: used by tests and the start command; not part of the app.
package stubserver;

/** Thrown by a {@link Call} to send a reply with status 1 and this message as its info. */
public final class CallFailed extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public CallFailed(String info) {
        super(info);
    }
}
