/*
 * Stand-in for the game's native library (the engine side, not rebuilt here): a Robolectric
 * shadow of RalveDexInAppPurchaseNative that keeps the last purchase result the game receives.
 */
package org.RalveDex.lib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RalveDexInAppPurchaseNative.class)
public class ShadowRalveDexInAppPurchaseNative {

    public static String successJson;
    public static String successSignature;
    public static Integer failureCode;

    @Implementation
    protected static void success(String json, String signature) {
        successJson = json;
        successSignature = signature;
    }

    @Implementation
    protected static void failure(int code) {
        failureCode = code;
    }
}
