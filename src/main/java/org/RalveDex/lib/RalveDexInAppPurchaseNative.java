/*
 * Native callbacks that report a purchase's JSON and signature, or a failure code.
 */
package org.RalveDex.lib;

public class RalveDexInAppPurchaseNative {
    public static native void success(String json, String signature);
    public static native void failure(int code);
}
