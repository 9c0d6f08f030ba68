package find.differences.puzzle.games.spot.free;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "find.differences.puzzle.games.spot.free";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 23092559;
    public static final String VERSION_NAME = "2.10.0";
}
