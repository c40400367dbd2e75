/*
 * Native callbacks that hand Back and Menu presses to the game.
 */
package org.RalveDex.lib;

public class RalveDexAndroidNative {
    public static native void onBack();
    public static native void onMenu();
}
