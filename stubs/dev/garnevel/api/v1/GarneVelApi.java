// Stand-in for the party API's version check; it declares API 1.1.
package dev.garnevel.api.v1;

public final class GarneVelApi {
    /** The API version that is present, major.minor. */
    public static String version = "1.1";

    private GarneVelApi() {
    }

    public static boolean supports(int majorVersion) {
        return version.startsWith(majorVersion + ".");
    }
}
