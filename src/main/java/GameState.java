/**
 * Exit state the MIDlet reads when it is destroyed: a URL for the platform to open, or null.
 */
public final class GameState {
    public static String url = null;
}
