package galmevel.radar;

/**
 * Build-time configuration surfaced to the app.
 */
public final class BuildConfig {

    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "galmevel.radar";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 31;
    public static final String VERSION_NAME = "1.2.31";

    /** Default worker endpoint for this build. */
    public static final String DEFAULT_WORKER_URL =
            "https://galmevel-api.example";

    /** Default install/landing site. */
    public static final String DEFAULT_INSTALL_URL =
            "https://galmevel-install.example";

    /** Build default home location. */
    public static final double DEFAULT_HOME_LAT = 18.0837;
    public static final double DEFAULT_HOME_LON = -65.7985;
    public static final String DEFAULT_HOME_LABEL = "Sample Town";
}
