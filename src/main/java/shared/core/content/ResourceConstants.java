package shared.core.content;

/** Values shared by the app's screens (WordDialog reads sharedObject). */
public final class ResourceConstants {
    public static Object sharedObject;

    private ResourceConstants() {}
}
