/*
 * Stand-in for the game's native library (the engine side, not rebuilt here): a Robolectric
 * shadow of RalveDexPlatformUtilNative that keeps what the game keeps, for a run to read.
 */
package org.RalveDex.lib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RalveDexPlatformUtilNative.class)
public class ShadowRalveDexPlatformUtilNative {

    /** The system property that names the server environment. */
    public static final String SERVER_ENV_PROPERTY = "ralvedex.serverEnv";

    public static String resourcePath;
    public static String uuid = "";
    public static int cameraRollsSaved;

    @Implementation
    protected static void setResourcePath(String path) {
        resourcePath = path;
    }

    @Implementation
    protected static void saveUUID(String value) {
        uuid = value;
    }

    @Implementation
    protected static String loadUUID() {
        return uuid;
    }

    @Implementation
    protected static String getServerEnv() {
        return System.getProperty(SERVER_ENV_PROPERTY, "development");
    }

    @Implementation
    protected static void didEndSaveCameraRoll() {
        cameraRollsSaved++;
    }
}
