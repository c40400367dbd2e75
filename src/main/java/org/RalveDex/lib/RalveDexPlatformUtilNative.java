/*
 * Declares functions implemented in native code that the activity calls for resources, UUID
 * storage, server environment and save completion.
 */
package org.RalveDex.lib;

public class RalveDexPlatformUtilNative {
    public static native void setResourcePath(String path);
    public static native void saveUUID(String uuid);
    public static native String loadUUID();
    public static native String getServerEnv();
    public static native void didEndSaveCameraRoll();
}
