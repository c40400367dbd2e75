/*
 * Stand-in for the game's native library (the engine side, not rebuilt here): a Robolectric
 * shadow of RalveDexAndroidNative that counts the key presses the game receives.
 */
package org.RalveDex.lib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RalveDexAndroidNative.class)
public class ShadowRalveDexAndroidNative {

    public static int backs;
    public static int menus;

    @Implementation
    protected static void onBack() {
        backs++;
    }

    @Implementation
    protected static void onMenu() {
        menus++;
    }
}
